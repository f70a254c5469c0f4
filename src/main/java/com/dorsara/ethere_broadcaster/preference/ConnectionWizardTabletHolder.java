package com.dorsara.ethere_broadcaster.preference;

import android.view.View;
import android.widget.ScrollView;

import com.dorsara.ethere_broadcaster.R;
import com.dorsara.ethere_broadcaster.databinding.WizardBinding;
import com.dorsara.ethere_broadcaster.databinding.WizardHolderBinding;

/**
 * The connection wizard on extra-large screens, shown inside the wizard_holder layout.
 */
public class ConnectionWizardTabletHolder extends ConnectionWizard {

    @Override
    protected WizardBinding inflateBinding() {
        WizardHolderBinding holder = WizardHolderBinding.inflate(getLayoutInflater());
        setContentView(holder.getRoot());
        // The included wizard layout has no id of its own: climb from one of its views to its
        // ScrollView root.
        View view = holder.getRoot().findViewById(R.id.conn_name);
        while (!(view instanceof ScrollView)) {
            view = (View) view.getParent();
        }
        return WizardBinding.bind(view);
    }
}
