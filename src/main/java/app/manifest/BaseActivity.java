package app.manifest;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of every screen of the app.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
