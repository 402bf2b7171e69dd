/*
 * Background task base for firmware setup work that reports text progress and yields a Boolean.
 */
package c.a.a.n.setup;

import net.lanlatra.android.view.BaseActivity;

public abstract class SetupTask extends BaseActivity.ActivityTask<String, String, Boolean> {
    @Override
    public void onProgressUpdate(String... text) {
        super.onProgressUpdate(text);
    }
}
