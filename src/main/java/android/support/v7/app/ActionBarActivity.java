package android.support.v7.app;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The support library's old name of AppCompatActivity (it was a bare subclass there too), under
 * which ImageViewActivity extends it.
 */
public class ActionBarActivity extends AppCompatActivity {
}
