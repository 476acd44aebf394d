/*
 * Lists the reader events, such as activity creation, pager scrolls and selections.
 */
package app.reader.navigation;

public enum ReaderEvent {
  CREATED_ACTIVITY,
  RECREATED_ACTIVITY,
  SCROLLED_PAGER,
  BEAR_LINK_FOLLOWED,
  BACK_BUTTON_PRESSED,
  CHAPTER_SELECTED,
  CHUNK_SELECTED,
  PAGEMARK_SELECTED,
  EDIT_NOTE_FROM_LIST
}
