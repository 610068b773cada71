/*
 * Preference row for a profile, showing its name, a detail line and an enabled toggle in a custom
 * layout. onCreateView inflates the layout, applies themed backgrounds and attaches click
 * listeners that report to the ProfileActionListener set here. onBindView copies the stored name,
 * detail and enabled value into the views. When a listener is set, the toggle listener writes
 * enabled back before notifying, so getEnabled reflects the user's last choice.
 */
package com.prileza.host.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netop.host.v10.R;

public class ProfilePreferenceWidget extends Preference {

    private  String name;
    /**
     * Stored and returned only; it is not shown in the row.
     */
    private ProfileType type;
    /**
     * Shown in the type-and-status text view.
     */
    private String detail;
    /**
     * Setting it requests a rebind, but onBindView does not display it.
     */
    private int status;
    /**
     * Boxed value that is unboxed when bound; rows built through the XML constructors start off.
     */
    Boolean enabled = false;
    ProfileActionListener listener;


    public ProfilePreferenceWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfilePreferenceWidget(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * notifyChanged asks the hierarchy to rebind with the new values.
     */
    public ProfilePreferenceWidget(Context context, String name, String detail, ProfileType type,
                                   boolean enabled) {
        super(context);
        this.name = name;
        this.detail = detail;
        this.type = type;
        this.enabled = enabled;
        notifyChanged();
    }

    public final int getStatus()
    {
        return status;
    }

    public final void setStatus(int status)
    {
        this.status = status;
        notifyChanged();
    }

    public final void setListener(ProfileActionListener listener)
    {
        this.listener = listener;
    }

    public final Boolean getEnabled()
    {
        return enabled;
    }

    public final ProfileType getType()
    {
        return type;
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {

        super.onAttachedToHierarchy(preferenceManager);

    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        TextView nameView = (TextView) view.findViewById(R.id.name_profile);
        TextView typeView = (TextView) view.findViewById(R.id.type_and_status_profile);
        ToggleButton toggleBtn = (ToggleButton) view.findViewById(R.id.toggle_enabled);
        nameView.setText(name);
        typeView.setText(detail);
        // Unboxes enabled, so the field must not be null when the row binds.
        toggleBtn.setChecked(enabled);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.widget_profile_preference, parent, false);
        ToggleButton toggleBtn = (ToggleButton) layout.findViewById(R.id.toggle_enabled);
        RelativeLayout body = (RelativeLayout) layout.findViewById(R.id.body);
        // API 11 and later take the row background and the divider from the current theme's
        // attributes; older versions fall back to the platform list selector and leave the divider
        // as inflated.
        if (Build.VERSION.SDK_INT >= 11)
        {
            TypedArray styledAttributes = getContext().obtainStyledAttributes(new int[] {
                    android.R.attr.selectableItemBackground,
                    android.R.attr.dividerVertical
            });
            // A missing attribute yields 0, which setBackgroundResource treats as removing the
            // background.
            int selectableItemBackground = styledAttributes.getResourceId(0, 0);
            int dividerVertical = styledAttributes.getResourceId(1, 0);
            body.setBackgroundResource(selectableItemBackground);
            layout.findViewById(R.id.divider).setBackgroundResource(dividerVertical);
            // Returns the TypedArray to the framework; it must not be used after this.
            styledAttributes.recycle();
        }
        else
        {
            body.setBackgroundResource(android.R.drawable.list_selector_background);
        }
        // Both listeners read the widget's listener at click time, so setListener can be called
        // after the view is created.
        body.setOnClickListener(new ProfileRowClickListener(this));
        toggleBtn.setOnClickListener(new ToggleClickListener(this, toggleBtn));
        return layout;
    }

}
