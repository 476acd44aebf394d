/*
 * Holds a publication's metadata and a content index built from its manifest.xml, and keeps loaded
 * publications in a static cache keyed by publication code. load runs ManifestReader, which
 * registers one listener object per manifest element with android.sax. The listeners share the
 * reader's current chapter, chunk, blob and task fields and fill in the publication as SAX streams
 * the file. Each chapter is indexed by addChapter only when its element ends, so lookups see
 * complete chapters. After parsing, the reader validates required fields and blob sub-types and
 * throws ValidationException on the first problem; loadCached turns that into a placeholder error
 * publication.
 */
package app.manifest;

import android.content.Context;
import android.sax.Element;
import android.sax.RootElement;
import android.util.SparseArray;
import android.util.Xml;

import app.account.purchase.ReaderUtils;
import app.data.sync.InfoDatabaseHelper;
import app.storage.BookStorage;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

public class Publication {

    // Cache of Publication info

    public static Map<String, Publication> cache = new HashMap<String, Publication>();

    // Constants

    public static final int PROGRESS_PAGE_LEVEL = 3;
    /**
     * Progress levels are chosen by ModuleListener from progress-granularity, and errorPublication
     * uses the page level.
     */
    public static final int PROGRESS_TASK_LEVEL = 2;

    /**
     * Contents modes are set from the contents-granularity attribute.
     */
    public static final int CONTENTS_FULL = 101;
    public static final int CONTENTS_OMITTED = 100;

    // Fixed publication data

    public String publicationCode = null;
    public String title = null;
    public String subtitle = null;
    public String description = null;
    /**
     * Stays -1 unless the module element sets it; parse rejects anything below 1, and
     * errorPublication uses -2.
     */
    public int version = -1;
    public String versionName;
    public String revisionInfo = null;
    public int progressGranularity;
    public int contentsGranularity;
    public boolean showKeyboardPrompts = true;
    /**
     * Total chunk count, copied by load from the reader's counter after parsing.
     */
    public int entryCount;

    // Content index

    public List<PublicationStructure> chapters = new ArrayList<PublicationStructure>();
    /**
     * Every page of every chapter in reading order; each page's index field is its position in
     * this list.
     */
    public List<PublicationStructure.Page> pages = new ArrayList<PublicationStructure.Page>();
    /**
     * Id lookups: when ids are duplicated, the later item replaces the earlier one in the map,
     * while the chapter and page lists keep both.
     */
    public Map<String, PublicationStructure.Page> pageById = new HashMap<String, PublicationStructure.Page>();
    public Map<String, PublicationStructure> chapterById = new HashMap<String, PublicationStructure>();
    public Map<String, PublicationStructure.Content> blobById = new HashMap<String, PublicationStructure.Content>();
    public Map<String, PublicationStructure.Task> taskById = new HashMap<String, PublicationStructure.Task>();

    /**
     * Only blobs whose reader menu is enabled, added by ReaderMenuListener in parse order.
     */
    public List<PublicationStructure.Content> blobs = new ArrayList<PublicationStructure.Content>();
    /**
     * Content keyed by its quiz id, for blobs that carry a quiz.
     */
    public Map<String, PublicationStructure.Content> blobByQuiz = new HashMap<String, PublicationStructure.Content>();
    public String mainQuizId = null;

    public Set<String> codes = new HashSet<String>();

    // Self-evaluation statements

    public SparseArray<Statement> statements = new SparseArray<Statement>();

    // Stored text item ids

    public List<Key> keys = null;
    /**
     * Maps each historic key to its key and is filled alongside keys; both stay null unless the
     * manifest has a stored-texts element.
     */
    public Map<String, String> historicKeys = null;

    public static Publication fromContext(Context context) {
        return ReaderUtils.getPublicationHost(context).getSettings();
    }

    /**
     * Returns the cached publication for the storage's book name, or else loads, checks and caches
     * it. The cache is keyed by publication code, and a publication is stored only when its code
     * equals the book name, so later lookups by book name find it. Error publications are not
     * cached, so the next call tries loading again.
     */
    public static Publication loadCached(BookStorage storage) {
        Publication cached = cache.get(storage.bookName);
        if (cached != null){
            return cached;
        }

        // Each failure path overwrites this cause. Only the checked exceptions below become an
        // error publication; runtime exceptions from parsing reach the caller.
        String cause = "invalid manifest";
        try {
            Publication publication = load(storage);
            if(storage.bookName.equals(publication.publicationCode)){
                InfoDatabaseHelper.upgradePublicationData(publication);
                InfoDatabaseHelper.deletePublicationData(publication);

                cache.put(publication.publicationCode, publication);
                return publication;
            }else{
                cause = "incorrect publication code";
            }
        } catch (FileNotFoundException e) {
            cause = "missing manifest";
        } catch (IOException e) {
            cause = "error reading manifest";
        } catch (SAXException e) {
            cause = "ill-formed manifest";
        } catch (PublicationStructure.ValidationException e) {
            cause = "invalid manifest";
        }
        return errorPublication(cause);
    }

    /**
     * Parses manifest.xml from the storage into a new publication. It throws rather than returning
     * on a missing, unreadable, ill-formed or invalid manifest, and it does not touch the cache.
     */
    public static Publication load(BookStorage storage) throws PublicationStructure.ValidationException, IOException, SAXException {
        new StringBuilder("Loading manifest for fs publication code: ").append(storage.bookName).toString();

        final Publication publication = new Publication();

        try (InputStream stream = new BufferedInputStream(storage.openStream("manifest.xml"))) {
            // ManifestReader is an inner class, so it fills this publication instance directly.
            ManifestReader manifestReader = publication.new ManifestReader();
            manifestReader.parse(new BufferedInputStream(stream));
            // The counter went up once per chunk element, so this is the total chunk count across
            // all chapters.
            publication.entryCount = manifestReader.chunkCounter;
        }

        return publication;
    }

    /**
     * Builds a placeholder with one chapter, one chunk and one page so callers can still navigate.
     * The cause shows in the chapter title, for example "[error: missing manifest]".
     */
    public static Publication errorPublication(String cause) {
        final Publication publication = new Publication();
        publication.publicationCode = "error";
        publication.title = "[error]";
        publication.revisionInfo = "[error]";
        publication.version = -2;
        publication.progressGranularity = Publication.PROGRESS_PAGE_LEVEL;

        PublicationStructure errorChapter = new PublicationStructure(0, "error/error", "[error: " + cause + "]", "error");
        // The chunk and page are attached before addChapter, because addChapter indexes only the
        // pages already present.
        PublicationStructure.Chapter errorChunk = errorChapter.addChapter("error/error/error", "[error]", "error", 0);
        errorChunk.addPage("error/error/error.html", "[error]", "error", "error.html");

        publication.addChapter(errorChapter);

        return publication;
    }

    public static void clearCache() {
        cache.clear();
    }

    /**
     * Index lookups turn out-of-range indexes, negative ones included, into MissingItemException.
     */
    public PublicationStructure getChapter(int index) throws MissingItemException {
        try {
            return chapters.get(index);
        } catch (IndexOutOfBoundsException ex) {
            throw new MissingItemException();
        }
    }

    public PublicationStructure.Page getPage(int index) throws MissingItemException {
        try {
            return pages.get(index);
        } catch (IndexOutOfBoundsException ex) {
            throw new MissingItemException();
        }
    }

    /**
     * Appends a finished chapter and indexes its contents. Pages get global indexes: if the first
     * chapter's chunks hold 2 and 3 pages, they become 0 to 4, and the next chapter starts at 5.
     */
    public final void addChapter(PublicationStructure c) {
        chapters.add(c);
        chapterById.put(c.identifier, c);

        for (PublicationStructure.Chapter s : c.chapters) {
            for (PublicationStructure.Page p : s.pages) {
                p.index = pages.size();
                pages.add(p);
                pageById.put(p.pageId, p);
            }
        }
        // Tasks are registered before blobs so a blob's task-id can resolve to a task in the same
        // chapter. taskById spans chapters, so tasks from earlier chapters resolve too, while a
        // task from a later chapter leaves the blob's task null.
        for (PublicationStructure.Task task : c.tasks) {
            taskById.put(task.taskId, task);
        }
        for (PublicationStructure.Content b : c.contents) {
            blobById.put(b.id, b);

            if (b.quiz != null) {
                blobByQuiz.put(b.quiz.id, b);
            }

            if (b.taskId != null) {
                b.task = taskById.get(b.taskId);
            }
        }
    }

    public PublicationStructure.Content getBlob(String id) throws MissingItemException {
        PublicationStructure.Content blob = blobById.get(id);

        if (blob == null) {
            throw new MissingItemException();
        }

        return blob;
    }

    /**
     * Returns a read-only view; the list itself stays reachable through the public field and
     * chaptersOf.
     */
    public List<PublicationStructure> getChapters() {
        return Collections.unmodifiableList(chapters);
    }

    public int getPageCount() {
        return pages.size();
    }

    public PublicationStructure.Content getBlobByQuiz(String id) throws MissingItemException {
        PublicationStructure.Content blob = blobByQuiz.get(id);

        if (blob == null) {
            throw new MissingItemException();
        }

        return blob;
    }

    /**
     * Positions start at 1, as SelfEvaluationListener assigns them.
     */
    public Statement getStatement(int position) throws MissingItemException {
        Statement statement = statements.get(position);

        if (statement == null) {
            throw new MissingItemException();
        }

        return statement;
    }

    public PublicationStructure getChapterById(String id) throws MissingItemException {
        PublicationStructure chapter = chapterById.get(id);
        if (chapter == null) throw new MissingItemException();
        return chapter;
    }

    public PublicationStructure.Page getPageById(String id) throws MissingItemException {
        PublicationStructure.Page page = pageById.get(id);

        if (page == null) {
            throw new MissingItemException();
        }
        return page;
    }

    public PublicationStructure.Task getTask(String id) throws MissingItemException {
        PublicationStructure.Task task = taskById.get(id);

        if (task == null) {
            throw new MissingItemException();
        }

        return task;
    }

    ///////////  Parsing  ///////////////////////////////////

    /**
     * Reads the XML manifest file and does some basic validation based on it.
     */

    class ManifestReader {

        // the publication being filled, reachable from the listeners
        public final Publication publication = Publication.this;

        /**
         * Parse state shared by the listeners: each element's start sets the current chapter,
         * chunk, blob or task and its end clears it, so child listeners rely on the parent being
         * open.
         */
        public PublicationStructure chapter;
        /**
         * Never reset during a parse, so chunks are numbered across the whole manifest rather than
         * per chapter.
         */
        public int chunkCounter = 0;
        public PublicationStructure.Content blob;
        public PublicationStructure.Chapter chunk;
        public PublicationStructure.Task task;

        public void parse(InputStream s)
                throws PublicationStructure.ValidationException, IOException, SAXException {
            // Elements are matched by their exact path from module, so a feature, page or blob
            // outside its expected parents fires no listener.
            RootElement root = new RootElement("module");

            // Uses-features

            Element features = root.getChild("uses-features");
            Element feature = features.getChild("feature");

            // Contents

            Element contents = root.getChild("chapters");
            Element chapter = contents.getChild("chapter");

            Element chunks = chapter.getChild("chunks");
            Element chunk = chunks.getChild("chunk");
            Element pages = chunk.getChild("pages");
            Element page = pages.getChild("page");

            // Blobs and tasks sit directly under a chapter, beside its chunks.
            Element blobs = chapter.getChild("blobs");
            Element blob = blobs.getChild("blob");
            Element image = blob.getChild("image");
            Element answerImage = blob.getChild("answer-image");
            Element karaoke = blob.getChild("karaoke");
            Element video = blob.getChild("video");
            Element quiz = blob.getChild("quiz");
            Element cloze = blob.getChild("cloze");
            Element animation = blob.getChild("animation");
            Element presentation = blob.getChild("presentation");
            Element menu = blob.getChild("reader-menu");

            Element tasks = chapter.getChild("tasks");
            Element task = tasks.getChild("task");

            // Self evaluation feedback

            Element evaluation = root.getChild("self-evaluation");

            // Stored text

            Element storedTexts = root.getChild("stored-texts");
            Element storedText = storedTexts.getChild("stored-text");

            ///////////////////////////////////

            root.setStartElementListener(new ModuleListener(this));

            feature.setStartElementListener(new FeatureListener(this));

            chapter.setElementListener(new ChapterListener(this));

            chunk.setElementListener(new ChunkListener(this));

            page.setStartElementListener(new PageListener(this));

            blob.setElementListener(new BlobListener(this));

            image.setStartElementListener(new ImageListener(this));

            answerImage.setStartElementListener(new AnswerImageListener(this));

            karaoke.setStartElementListener(new KaraokeListener(this));

            video.setStartElementListener(new VideoListener(this));

            quiz.setStartElementListener(new QuizListener(this));

            animation.setStartElementListener(new AnimationListener(this));

            menu.setStartElementListener(new ReaderMenuListener(this));

            task.setElementListener(new TaskListener(this));

            evaluation.setStartElementListener(new SelfEvaluationListener(this));

            storedTexts.setStartElementListener(new StoredTextsListener(this));

            storedText.setStartElementListener(new StoredTextListener(this));

            ///////////////////////////////////

            Xml.parse(s, Xml.Encoding.UTF_8, root.getContentHandler());

            // The checks run after the whole document is parsed, top-level fields first, and stop
            // at the first failure.
            if (publicationCode == null) {
                throw new PublicationStructure.ValidationException("No publication code");
            }
            // Catches missing (-3), non-numeric (-4) and never-set (-1) versions, as well as
            // explicit zero or negative ones.
            if (version < 1) {
                throw new PublicationStructure.ValidationException("Bad version number: " + versionName);
            }
            if (title == null) {
                throw new PublicationStructure.ValidationException("No title");
            }
            if (revisionInfo == null) {
                throw new PublicationStructure.ValidationException("No revision info");
            }
            // A manifest needs at least one chapter, each chapter at least one chunk, and each
            // chunk at least one page.
            if (chapters.isEmpty()) {
                throw new PublicationStructure.ValidationException("No chapters");
            }

            for (PublicationStructure c : chapters) {
                if (c.identifier == null) {
                    throw new PublicationStructure.ValidationException("No id for chapter " + c.order);
                }
                if (c.title == null) {
                    throw new PublicationStructure.ValidationException("No title for chapter " + c.order);
                }
                if (c.path == null) {
                    throw new PublicationStructure.ValidationException("No directory for chapter " + c.order);
                }
                if (c.chapters.isEmpty()) {
                    throw new PublicationStructure.ValidationException("No chunks in chapter " + c.order);
                }
                for (PublicationStructure.Chapter chunkItem : c.chapters) {
                    if (chunkItem.name == null) {
                        throw new PublicationStructure.ValidationException("Chunk with no id in chapter "
                                + chunkItem.publication.identifier);
                    }
                    if (chunkItem.label == null) {
                        throw new PublicationStructure.ValidationException("No title for chunk " + chunkItem.name);
                    }
                    if (chunkItem.pages.isEmpty()) {
                        throw new PublicationStructure.ValidationException("No pages in chunk " + chunkItem.name);
                    }
                    for (PublicationStructure.Page p : chunkItem.pages) {
                        if (p.pageId == null) {
                            throw new PublicationStructure.ValidationException("Page with no id in chapter "
                                    + p.publication.path);
                        }
                        if (p.label == null) {
                            throw new PublicationStructure.ValidationException("No title for page " + p.pageId);
                        }
                        if (p.fileName == null) {
                            throw new PublicationStructure.ValidationException("No filename for [page " + p.pageId);
                        }
                    }
                }
                for (PublicationStructure.Content content : c.contents) {
                    if (content.id == null) {
                        throw new PublicationStructure.ValidationException("Blob with no id in chapter "
                                + content.structure.path);
                    }

                    if (content.blobName == null) {
                        throw new PublicationStructure.ValidationException("No filename for blob " + content.id);
                    }

                    // The layout is checked for null first because the comparisons below call
                    // equals on it.
                    if (content.layoutKey == null) {
                        throw new PublicationStructure.ValidationException("No layout for blob " + content.id);
                    }

                    // A karaoke config and the "karaoke" layout must come together, and the same
                    // holds for video: a blob with layout "video" but no video element fails, and
                    // so does a video element under another layout.
                    if (content.blobConfig != null && !content.layoutKey.equals("karaoke")) {
                        throw new PublicationStructure.ValidationException("Incorrect layout (should be karaoke) for blob " + content.id);
                    }

                    if (content.blobConfig == null && content.layoutKey.equals("karaoke")) {
                        throw new PublicationStructure.ValidationException("Incorrect layout (should not be karaoke) for blob " + content.id);
                    }

                    if (content.video != null && !content.layoutKey.equals("video")) {
                        throw new PublicationStructure.ValidationException("Incorrect layout (should be video) for blob " + content.id);
                    }

                    if (content.video == null && content.layoutKey.equals("video")) {
                        throw new PublicationStructure.ValidationException("Incorrect layout (should not be video) for blob " + content.id);
                    }

                    // Failures in sub-elements are rewrapped with the blob id in the message and
                    // the original exception as the cause.
                    try {
                        if (content.image != null && content.image.path == null) {
                            throw new PublicationStructure.ValidationException("No path for blob/image");
                        }

                        if (content.answerImage != null) {
                            if (content.answerImage.question == null) {
                                throw new PublicationStructure.ValidationException("No questionImage for blob/answer-image");
                            }
                            if (content.answerImage.answer == null) {
                                throw new PublicationStructure.ValidationException("No answerImage for blob/answer-image");
                            }
                        }

                        if (content.blobConfig != null) {
                            content.blobConfig.validate();
                        }

                        if (content.video != null && content.video.path == null) {
                            throw new PublicationStructure.ValidationException("No videoPath for blob/answer-image");
                        }

                        // A quiz may not be both an assessment and tracked.
                        if (content.quiz != null && content.quiz.isAssessment && content.quiz.isTracked) {
                            throw new PublicationStructure.ValidationException("Quiz blob with both is-assessment and is-tracked");
                        }

                        if (content.animation != null) {
                            if (content.animation.width == -1) {
                                throw new PublicationStructure.ValidationException("No width for blob/animation");
                            }
                            if (content.animation.height == -1) {
                                throw new PublicationStructure.ValidationException("No height for blob/animation");
                            }
                        }

                        if (content.menu != null && content.menu.name == null) {
                            throw new PublicationStructure.ValidationException("No text for blob/reader-menu");
                        }

                        // A task linked to a blob is validated here inside the wrapper, and every
                        // chapter task is validated again below without it.
                        if (content.task != null) {
                            content.task.validate();
                        }

                    } catch (PublicationStructure.ValidationException exception) {
                        throw new PublicationStructure.ValidationException("Invlid sub-type for blob" + content.id, exception);
                    }
                }

                for (PublicationStructure.Task taskItem : c.tasks) {
                    taskItem.validate();
                }
            }
        }
    }


    ///////////  Data types ///////////////////////////////////

    public static class Statement {

        public Statement(int index, String statement, String low, String high) {

        }
    }

    /**
     * A stored-text entry: its key, whether the manifest marked it synced, and an optional
     * historic key.
     */
    public static class Key {

        public String id;
        public boolean synced;
        public String historicPolarKey;

        public Key(String id, boolean synced, String historicPolarKey) {
            this.id = id;
            this.synced = synced;
            this.historicPolarKey = historicPolarKey;
        }
    }

    public static class MissingItemException extends Exception {
    }

    /**
     * Static accessors used by the listeners; each setter returns the value it assigns.
     */
    public static String setMainQuizId(Publication publication, String mainQuizId) {
        return publication.mainQuizId = mainQuizId;
    }

    public static List setKeys(Publication publication, List keys) {
        return publication.keys = keys;
    }

    public static Map setHistoricKeys(Publication publication, Map historicKeys) {
        return publication.historicKeys = historicKeys;
    }

    public static Set codesOf(Publication publication) {
        return publication.codes;
    }

    public static void addChapterTo(Publication publication, PublicationStructure chapter) {
        publication.addChapter(chapter);
    }

    public static List<PublicationStructure> chaptersOf(Publication publication) {
        return publication.chapters;
    }

    public static SparseArray statementsOf(Publication publication) {
        return publication.statements;
    }

    public static List keysOf(Publication publication) {
        return publication.keys;
    }

    public static Map historicKeysOf(Publication publication) {
        return publication.historicKeys;
    }

}
