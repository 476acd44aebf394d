/*
 * Lists the kinds of page mark, each with a label string resource and an icon drawable resource,
 * and turns an ordinal back into a type by its position.
 */
package app.data.sync;

import uk.velteza.wps.R;

public enum PageMarkType
{
    KNOW(R.string.pagemark_iknowthis, R.drawable.maticon_wb_incandescent_black_24dp),
    NEEDSWORK(R.string.pagemark_needswork, R.drawable.maticon_replay_black_24dp),
    IMPORTANT(R.string.pagemark_important, R.drawable.maticon_star_black_24dp),
    IGNORE(R.string.pagemark_ignore, R.drawable.maticon_close_black_24dp),
    TEST(R.string.pagemark_test, R.drawable.maticon_done_all_black_24dp),
    ASKHELP(R.string.pagemark_askforhelp, R.drawable.maticon_question_answer_black_24dp);

    public int labelResId;

    public int iconResId;

    PageMarkType(int labelResId, int iconResId)
    {
        this.labelResId = labelResId;
        this.iconResId = iconResId;
    }

    public int getIconResId()
    {
        return this.iconResId;
    }

    public static PageMarkType fromOrdinal(int ordinal)
    {
        // Out-of-range input yields null rather than throwing; with six constants, fromOrdinal(2)
        // gives IMPORTANT and fromOrdinal(6) gives null.
        if (ordinal >= 0 && ordinal < PageMarkType.values().length)
            return PageMarkType.values()[ordinal];
        return null;
    }
}
