package app.reader.ui;

import a.k.a.d;
import a.k.a.n;

import android.app.Dialog;
import android.os.Bundle;

import uk.velteza.wps.R;

public class MessageDialogFragment extends d
{
    /**
     * This looks up the manager through the fragment's field t and delegates to the manager
     * overload.
     */
    public static  void show(a.k.a.h fragment, String title, String message)
    {
        show(fragment.t, title, message);
    }

    @Override
    public Dialog g(Bundle savedInstanceState)
    {
        a.a.a.m.a_2 builder = new a.a.a.m.a_2(e());
        Bundle args = this.i;
        // A missing key leaves the title or message null, which shows an empty field.
        builder.a_5.f = args.getString("title");
        builder.a_5.h = args.getString("message");

        builder.b(R.string.dialog_ok, null);
        // Create the AlertDialog object and return it
        return builder.a();
    }

    public static void show(n manager, String title, String message)
    {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.f(args);

        // Showing the dialog after the activity has saved its state throws IllegalStateException.
        // That exception is swallowed here, so no dialog appears.
        try {
            fragment.a(manager, "messagedialog");
        }
        catch (IllegalStateException e) {
            // The activity has probably gone away, so the failure is ignored.
            String line = "failed to show MessageDialogFragment (Activity has probably gone away):\n" + title + "\n" + message;
        }
    }

    public static void show(a.k.a.j activity, String title, String message)
    {
        n fm = activity.r();
        show(fm, title, message);
    }
}
