package de.evvatro.blankmessages;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.evvatro.blankmessages.onboarding.LandingpageDialog;
import de.evvatro.blankmessages.onboarding.LandingpageFragment;

public class MainActivity extends AppCompatActivity
        implements LandingpageFragment.OnButtonClickListener, LandingpageDialog.OnDialogClose {
    private static final String LANDINGPAGE = "landingpage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its landing page or dialog back from the fragment manager, so
        // adding one again would show it twice.
        if (savedInstanceState != null) {
            return;
        }
        SharedPreferences sp = getSharedPreferences("my_prefs", MODE_PRIVATE);
        // Missing keys count as a first start and as not pro.
        if (sp.getBoolean("first_time", true)) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LandingpageFragment(), LANDINGPAGE)
                    .commit();
        } else if (!sp.getBoolean(LandingpageFragment.PRO_VERSION, false)) {
            // Shown on later starts only, and only while the pro flag is false.
            LandingpageDialog.newInstance(getString(R.string.get_pro))
                    .show(getSupportFragmentManager(), LANDINGPAGE);
        }
    }

    /** Ends onboarding: -1 is the only page the landing page asks for. */
    @Override
    public void pageSwitch(int page) {
        // The onboarding page and the dialog share one tag, so this finds whichever of the two was
        // added.
        Fragment landingpage = getSupportFragmentManager().findFragmentByTag(LANDINGPAGE);
        if (landingpage != null) {
            getSupportFragmentManager().beginTransaction().remove(landingpage).commit();
        }
    }

    /**
     * The purchased flag is not read: the dialog is dismissed either way.
     */
    @Override
    public void closeDialog(boolean purchased) {
        ((DialogFragment) getSupportFragmentManager().findFragmentByTag(LANDINGPAGE)).dismiss();
    }
}
