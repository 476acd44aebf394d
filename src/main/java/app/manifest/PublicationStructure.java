/*
 * Holds a publication's structure: ordered chapters of pages, content items with their layout and
 * settings, and tasks. addChapter and Chapter.addPage build the tree, giving each chapter its
 * position and linking every page back to its chapter and publication. addContent links each
 * content item to this structure and its base path, from which the item's file paths are built.
 * Small value classes hold settings built from string attributes. Some of them check themselves
 * with validate, which throws ValidationException on the first missing or bad field.
 */
package app.manifest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import uk.velteza.wps.R;

public class PublicationStructure {

    /**
     * Checked exception thrown by the validate methods; the second constructor keeps an underlying
     * cause.
     */
    public static class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }

        public ValidationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public int order;
    public String identifier;
    public String title;
    public String path;
    public List<PublicationStructure.Chapter> chapters = new ArrayList<PublicationStructure.Chapter>();
    public List<PublicationStructure.Content> contents = new ArrayList<PublicationStructure.Content>();
    public List<Task> tasks = new ArrayList<Task>();
    public String assessmentQuizId = null;

    /**
     * The code argument becomes identifier, which the bridge uses in chapter-scoped data names.
     */
    public PublicationStructure(int order, String code, String title, String path) {
        this.identifier = code;
        this.order = order;
        this.title = title;
        this.path = path;
    }

    public Chapter addChapter(String code, String title, String folder, int level) {
        // The index is the list size before adding, so chapters get 0, 1, 2 in insertion order.
        Chapter s = new Chapter(code, folder, title, this, chapters.size(), level);
        chapters.add(s);
        return s;
    }

    public void addContent(PublicationStructure.Content content) {
        // Paths on the content are only meaningful after this call; before it basePath is null and
        // getBlobPath starts with "null/".
        content.structure = this;
        content.basePath = path;
        contents.add(content);
    }

    /**
     * Picks a chapter at random, then a page within it, so a page in a small chapter is more
     * likely than one in a large chapter. There must be a chapter, and the chosen chapter must
     * have a page, or nextInt(0) throws IllegalArgumentException.
     */
    public String randomPageId() {
        Random rnd = new Random();
        Chapter chapter = chapters.get(rnd.nextInt(chapters.size()));
        List<Page> pages = chapter.pages;
        return pages.get(rnd.nextInt(pages.size())).pageId;
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Used for a content's video; its string form is just the path.
     */
    public static class Title {
        public String path;

        public Title(String path) {
            this.path = path;
        }

        @Override
        public String toString() {
            return path;
        }
    }

    public static class Link {
        public String path;
        public String caption;

        public Link(String path, String caption) {
            this.path = path;
            this.caption = caption;
        }

        @Override
        public String toString() {
            return path;
        }
    }

    /**
     * Used for a content's answerImage as a question and answer pair.
     */
    public static class Item {
        public String question;
        public String answer;

        public Item(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }

        @Override
        public String toString() {
            return question;
        }
    }

    public static class Options {
        public String id;
        public Boolean isAssessment;
        public Boolean isTracked;
        public boolean isMain;

        /**
         * Each flag is true only for the exact lowercase string "true"; null, "True" or "yes" give
         * false.
         */
        public Options(String id, String isAssessment, String isTracked, String isMain) {
            this.id = id;
            this.isAssessment = "true".equals(isAssessment);
            this.isTracked = "true".equals(isTracked);
            this.isMain = "true".equals(isMain);
        }
    }

    public static class Position {
        public int width;
        public int height;

        /**
         * If either string is not an integer, null included, both sides become -1 together, so -1
         * marks an unknown size; for example "640" and "abc" give -1 by -1, not 640 by -1.
         */
        public Position(String width, String height) {
            try {
                this.width = Integer.parseInt(width);
                this.height = Integer.parseInt(height);
            } catch (NumberFormatException e) {
                this.width = -1;
                this.height = -1;
            }
        }
    }

    public static class BlobConfig {
        public String audioPath;
        public String subtitlePath;
        public String imageDir;
        public String textSize;

        public BlobConfig(String audioPath, String subtitlePath, String imageDir, String textSize) {
            this.audioPath = audioPath;
            this.subtitlePath = subtitlePath;
            this.imageDir = imageDir;
            this.textSize = textSize;
        }

        /**
         * Fields are checked in this order and only the first problem is reported; textSize must
         * be exactly "medium" or "large".
         */
        public void validate() throws ValidationException {
            if (audioPath == null) {
                throw new ValidationException("No audioPath for blob/karaoke");
            }
            if (subtitlePath == null) {
                throw new ValidationException("No subtitlePath for blob/karaoke");
            }
            if (imageDir == null) {
                throw new ValidationException("No imageDir for blob/karaoke");
            }
            if (textSize == null) {
                throw new ValidationException("No textSize for blob/karaoke");
            }
            if (!textSize.equals("medium") && !textSize.equals("large")) {
                throw new ValidationException("Invalid textSize for blob/karaoke: " + textSize);
            }
        }

        @Override
        public String toString() {
            return subtitlePath;
        }
    }

    public static class Menu {

        public String kind;
        public String name;
        public boolean enabled = false;

        /**
         * A menu with no platform list is enabled. With a list, it is enabled only if one
         * comma-separated entry is exactly "android", and never for kind icon_help. For example
         * "ios,android" enables it, while "ios, android" does not, because the space is kept. kind
         * must be non-null when a platform is given.
         */
        public Menu(String name, String kind, String platform) {
            this.name = name;
            this.kind = kind;
            if (platform != null) {
                if (!kind.equals("icon_help")) {
                    String[] platforms = platform.split(",");
                    for (String p : platforms) {
                        if ("android".equals(p)) {
                            this.enabled = true;
                            break;
                        }
                    }
                }
            } else {
                this.enabled = true;
            }
        }

        @Override
        public String toString() {
            return "Menu: " + name;
        }

    }

    /**
     * Names a task and the structure it belongs to; validate requires only a task id.
     */
    public static class Task {
        public PublicationStructure chapter;
        public String taskId;

        public Task(String taskId, PublicationStructure chapter) {
            this.taskId = taskId;
            this.chapter = chapter;
        }

        public void validate() throws ValidationException {
            if (taskId == null) {
                throw new ValidationException("Task with no id in chapter " + chapter.identifier);
            }
        }

        @Override
        public String toString() {
            return "Task: " + taskId;
        }
    }

    public static class Chapter {
        public String name;
        public String folder;
        public String label;
        public PublicationStructure publication;
        public int index;
        public List<Page> pages = new ArrayList<Page>();
        public int level;

        /**
         * addChapter passes code, folder and title in that order, so name holds the chapter code
         * and label holds its title.
         */
        public Chapter(
                String name,
                String folder,
                String label,
                PublicationStructure publication,
                int index,
                int level) {
            this.name = name;
            this.folder = folder;
            this.label = label;
            this.publication = publication;
            this.index = index;
            this.level = level;
        }

        public void addPage(String pageId, String label, String folder, String fileName) {
            // Pages are appended in call order and share the chapter's publication reference.
            Page page = new Page(pageId, label, folder, fileName, this.publication, this);
            pages.add(page);
        }
    }

    public static class Page {
        public String pageId;
        public String folder;
        public String fileName;
        public String label;
        public PublicationStructure publication;
        public Chapter chapter;
        /**
         * Defaults to -1; addPage leaves it unchanged.
         */
        public int index = -1;

        public Page(
                String pageId,
                String label,
                String folder,
                String fileName,
                PublicationStructure publication,
                Chapter chapter) {
            this.pageId = pageId;
            this.folder = folder;
            this.fileName = fileName;
            this.label = label;
            this.publication = publication;
            this.chapter = chapter;
        }

        public String getFullPath() {
            // Joins folder and file name with a slash, so folder a and file b.html give a/b.html.
            return folder + "/" + fileName;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public static class Content {
        /**
         * Maps a layout key, or key/variant, to an Android layout resource id; it is filled once
         * when the class loads.
         */
        public static final Map<String, Integer> layoutIds;
        static {
            layoutIds = new HashMap<String, Integer>();
            layoutIds.put("simple", R.layout.blob_layout_simple_activity);
            layoutIds.put("caption", R.layout.blob_layout_caption_activity);
            layoutIds.put("karaoke", R.layout.blob_layout_karaoke_activity);
            layoutIds.put("video", R.layout.blob_layout_video_activity);
            layoutIds.put("square", R.layout.blob_layout_square_activity);
            layoutIds.put("square/nocaption", R.layout.blob_layout_square_nocaption_activity);
        }

        public PublicationStructure structure;
        public String basePath;
        public String id;
        public String blobName;
        public String layoutKey;
        public Integer layoutId;
        public String taskId;

        public Task task;
        public Title video;
        public Item answerImage;
        public Position animation;
        public BlobConfig blobConfig;
        public Options quiz;
        public Link image;
        public Menu menu;

        /**
         * layoutKey keeps the layout string even when it has no entry, while layoutId falls back
         * step by step, so layoutId is never null once the constructor ends. The task, media and
         * settings fields are left for callers to set.
         */
        public Content(String id, String blobName, String layout, String variant, String taskId) {
            this.id = id;
            this.blobName = blobName;
            layoutKey = layout;
            if (variant != null) {
                // The lookup tries "layout/variant" first, then the layout alone, then the simple
                // layout. For example, square with nocaption resolves to its own layout.
                layoutId = layoutIds.get(layout + "/" + variant);
            }
            // With a null variant, or no entry for the pair, the layout alone is tried; for
            // example square with an unknown variant gets the square layout.
            if (layoutId == null) {
                layoutId = layoutIds.get(layout);
            }
            if (layoutId == null) {
                layoutId = R.layout.blob_layout_simple_activity;
            }
            this.taskId = taskId;
        }

        public String getBasePath() {
            // Each path helper puts one slash after basePath, so basePath x and blob y.html give
            // x/y.html, and a subpath that starts with a slash yields a double slash.
            return basePath + "/";
        }

        public String getPath(String subpath) {
            return basePath + "/" + subpath;
        }

        public String getBlobPath() {
            return basePath + "/" + blobName;
        }
    }

}
