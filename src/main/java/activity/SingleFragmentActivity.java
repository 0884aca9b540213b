/*
 * Hosts one fragment over the whole content view and makes the action bar's Up button close the
 * activity. The subclass supplies the fragment and the tag it is kept under.
 */
package activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * An activity that shows one fragment, kept under its tag across re-creation, with Up navigation.
 */
public abstract class SingleFragmentActivity extends AppCompatActivity {

    protected abstract Fragment createFragment();

    protected abstract String getFragmentTag();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After re-creation the fragment manager has already restored the tagged fragment, so
        // adding it again would stack a second copy. getFragmentTag must therefore return the same
        // value on every call.
        if (fragmentManager.findFragmentByTag(getFragmentTag()) == null) {
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, createFragment(), getFragmentTag())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply finishes this activity, going back to whatever is below it in the task. Other
        // items get the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
