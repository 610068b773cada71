/*
 * Runs the help-invitation screen, which asks a bound host service for a shareable invitation link
 * and shows it. In onCreate the activity binds through hostLink, restores the saved validity,
 * role, domain and confirm choice, and on connection sends message code 27. Replies arrive as
 * three broadcast actions that update link, linkStatus, domains and serviceStatus, and updateView
 * then decides which layout is visible. While a link is ready, scheduleLinkRefresh sends code 26
 * and reposts refreshTask every 30 seconds. A service start requested on the first status
 * broadcast leads to a delayed screen reset through resetTask once status 3 arrives.
 */
package com.prileza.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.netop.host.v10.R;
import com.prileza.utils.NamedTimestamp;
import com.prileza.utils.XmlConfigHost;
import com.prileza.utils.common.WLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HelpInviteStart extends Activity implements ServiceListener {
  /**
   * Set from preferences in onCreate, from the domain list in loadDomains and selectDomain, and
   * when an invitation is created; onPause saves it only when it is non-null.
   */
  String selectedDomain;
  CheckBox confirmAccessCheckBox;

  String         link = ""; //url to be shared
  /**
   * Overwritten by the "status" extra of every link broadcast; updateView treats any value other
   * than 0 and 1 as ready.
   */
  private int    linkStatus = 0; //0: nolink, 1 - pending, 2 - linkready
  /**
   * Only 3 and 4 count as started in updateView; any other value shows the need-host layout unless
   * a link request or reset is in progress.
   */
  private int    serviceStatus = 0; //3 or 4: service started

  /**
   * True on a fresh start and restored from the saved state otherwise; the first service-status
   * broadcast consumes it, so the automatic start message is sent at most once.
   */
  private boolean scheduledStart;
  /**
   * Set after the start message is sent and cleared when status 3 arrives or on pause; while set,
   * updateView shows the idle spinner instead of the need-host layout.
   */
  private boolean linkRequested;
  /**
   * While true, updateView shows the idle spinner whatever the service status; cleared through
   * clearResetPending.
   */
  private boolean resetPending;

  private Handler handler;
  /**
   * Both tasks must stay single instances, because removeCallbacks only cancels posts of the same
   * Runnable object.
   */
  private Runnable refreshTask = new HelpInviteRefreshTask(this);
  private Runnable resetTask = new HelpInviteResetTask(this);
  private TextView noDomainLabel;
  private View progressLayout;
  private View createdLayout;
  private View idleLayout;
  private View needHostLayout;
  private Dialog dialog;

  private Spinner validitySpinner;
  private Spinner roleSpinner;
  private Spinner domainSpinner;
  private Button createButton;
  private Button clipboardButton;
  private Button startHostButton;

  /**
   * Created at field initialisation with this activity as both context and listener, so
   * onConnected, onBroadcast and getFilter are called through it.
   */
  ServiceLink hostLink = ServiceLinkFactory.create(this, this);

  private View.OnClickListener inviteListener = new HelpInviteClickListener(this);

  private View.OnClickListener shareListener = new ShareInvitationClickListener(this);

  private View.OnClickListener clipboardListener = new ClipboardInvitationClickListener(this);

  private View.OnClickListener startHostListener = new HelpInviteStartHostListener(this);

  /**
   * Raw list of domain strings; null until loadDomains or a domains broadcast fills it.
   */
  private List domains;

  /**
   * roleLabels is built in the same order as roles, so a role-spinner position indexes roles
   * directly.
   */
  private List roles;
  private List roleLabels;

  /**
   * Maps the clicked button to a service command; for creation the invitation parameters are put into args.
   */
  static int buildInviteCommand(HelpInviteStart activity, int viewId, Bundle args) {
    int command;
    if (viewId == R.id.btnCancelInvitation) {
      command = 25;
    } else if (viewId != R.id.btnCreateInvitation) {
      command = 0;
    } else {
      NamedTimestamp role = activity.getSelectedRole();
      // The flag is OR'd into the role's timestamp, so the single "role" extra carries both; with
      // the box unchecked the timestamp is sent unchanged.
      long confirmFlag = activity.confirmAccessCheckBox.isChecked() ? 524288L : 0L;
      // Stored on the activity as a side effect so the domain chosen for this invitation is kept
      // and saved on pause.
      activity.selectedDomain = activity.getSelectedDomain();
      args.putInt("validity", activity.getValidity());
      args.putString("roleName", role.name);
      args.putLong("role", confirmFlag | role.timestamp);
      args.putString("domain", activity.selectedDomain);
      command = 24;
    }
    return command;
  }

  /**
   * Matches the value's decimal text against the period values resource; for example, 10 selects
   * the entry "10", and a value that is not listed falls back to position 0.
   */
  private void selectValidity(int value) {
    String opts[] = getResources().getStringArray(R.array.help_invite_periods_values);
    String valStr = Integer.toString(value);
    int valIdx = 0;
    for (int i = 0; i < opts.length; ++ i) {
      if (TextUtils.equals(valStr, opts[i])) {
        valIdx = i;
        break;
      }
    }

    this.validitySpinner.setSelection(valIdx);
  }

  /**
   * Clears the pending flag and its queued callback, redraws with no error, and rebinds the domain
   * spinner, which can also hide or show the no-domain label.
   */
  static void resetInviteView(HelpInviteStart activity) {
    activity.clearResetPending();
    activity.updateView(0);
    activity.loadDomains();
  }

  /**
   * Case-insensitive match on role name, so a stored "full access" still selects "Full access"; an
   * empty or unknown name selects position 0.
   */
  private void selectRole(String roleName) {
    int roleIdx = 0;
    if (!TextUtils.isEmpty(roleName)) {
      for (int i = 0, count = this.roles.size(); i < count; ++ i) {
        NamedTimestamp role = (NamedTimestamp)this.roles.get(i);
        if (roleName.equalsIgnoreCase(role.name)) {
          roleIdx = i;
          break;
        }
      }
    }

    this.roleSpinner.setSelection(roleIdx);
  }

  private void setControlsEnabled(boolean enabled) {
    validitySpinner.setEnabled(enabled);
    roleSpinner.setEnabled(enabled);
    domainSpinner.setEnabled(enabled);
    confirmAccessCheckBox.setEnabled(enabled);
  }

  /**
   * Shows exactly one of four states: idle spinner, need-host, create controls or progress, or
   * ready link. errorCode only matters when linkStatus is 0, and then it produces an error dialog.
   */
  private void updateView(int errorCode) {
    EditText linkEdit = (EditText)this.findViewById(R.id.editInviteLink);
    Button createButton = (Button)this.findViewById(R.id.btnCreateInvitation);
    linkEdit.setText(this.link);

    // Reset is always a transition to initial state
    boolean serviceStarted = serviceStatus == 3 || serviceStatus == 4;
    if (resetPending || !serviceStarted) {
      if (linkRequested || resetPending) {
        idleLayout.setVisibility(View.VISIBLE);   // spinner on link place
        needHostLayout.setVisibility(View.GONE);  // service not started
        
        linkEdit.setVisibility(View.GONE);
        createdLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        createButton.setVisibility(View.GONE);
        
        noDomainLabel.setVisibility(View.GONE);
        setControlsEnabled(false);
      } else {
        // Stop screen
        linkEdit.setVisibility(View.GONE);      // remove link
        createdLayout.setVisibility(View.GONE); // remove cancel button
        
        idleLayout.setVisibility(View.GONE);      // spinner on link place
        needHostLayout.setVisibility(View.VISIBLE);  // service not started
        progressLayout.setVisibility(View.GONE);
        createButton.setVisibility(View.GONE);
        
        noDomainLabel.setVisibility(View.GONE);
        setControlsEnabled(false);
      }
    } else  {
      if (linkStatus == 0) {
        linkEdit.setVisibility(View.GONE);
        createdLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        idleLayout.setVisibility(View.GONE);
        needHostLayout.setVisibility(View.GONE);
        noDomainLabel.setVisibility(View.GONE);
        
        createButton.setVisibility(View.VISIBLE);
        setControlsEnabled(true);
      } else if (linkStatus == 1) {
        linkEdit.setVisibility(View.GONE);
        createdLayout.setVisibility(View.GONE);
        createButton.setVisibility(View.GONE);
        idleLayout.setVisibility(View.GONE);
        needHostLayout.setVisibility(View.GONE);
        
        progressLayout.setVisibility(View.VISIBLE);
        setControlsEnabled(false);
      } else {
        linkEdit.setVisibility(View.VISIBLE);
        createdLayout.setVisibility(View.VISIBLE);
        idleLayout.setVisibility(View.GONE);
        needHostLayout.setVisibility(View.GONE);
        createButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        setControlsEnabled(false);
      }
    }

    // Any dialog recorded by onPrepareDialog is removed first, because showDialog reuses a dialog
    // created for the same id and would keep the old message.
    if (linkStatus == 0 && errorCode != 0) {
      if (this.dialog != null) {
        this.removeDialog(1);
        this.dialog = null;
      }

      if (errorCode != 0) {
        int resId;
        // For example, 14002 selects the connection message, 403 the credentials message and 500
        // the general one; the code is also passed as the format argument.
        switch (errorCode) {
          case 14000:
          case 14001:
          case 14002:
          case 14004:
          case 14005:
            resId = R.string.helpinvitestart_create_error_connection_fmt;
            break;

          case 401:
          case 402:
          case 403:
            resId = R.string.helpinvitestart_create_error_credentials;
            break;

          default:
            resId = R.string.helpinvitestart_create_error_general_fmt;
            break;
        }

        Bundle args = new Bundle();
        args.putString("msg", this.getString(resId, Integer.valueOf(errorCode)));
        this.showDialog(1, args);
      }
    }

  }

  /**
   * Does nothing for an empty list or an empty name. If the name is absent, the loop leaves selIdx
   * equal to the size; for example, with [a, b] and "c" it reaches 2 and is reset to 0, so the
   * first domain is chosen.
   */
  private void selectDomain(String domain) {
    if (domains.size() == 0 || TextUtils.isEmpty(domain))
      return;

    int selIdx = 0;
    for (Iterator it = domains.iterator(); it.hasNext(); ++ selIdx) {
      String d = (String)it.next();
      if (TextUtils.equals(d, domain))
        break;
    }
    if (selIdx >= domains.size())
      selIdx = 0;

    domainSpinner.setSelection(selIdx);
    selectedDomain = (String)domains.get(selIdx);
  }

  /**
   * Returns 10 when parsing fails; an invalid position such as -1 throws inside the try and also
   * falls back to 10.
   */
  final int getValidity() {
    int validity = 10;
    try {
      String opts[] = getResources().getStringArray(R.array.help_invite_periods_values);
      int optIdx = validitySpinner.getSelectedItemPosition();
      validity = Integer.parseInt(opts[optIdx]);
    }
    catch (Exception ex) {
      WLog.v("HelpInviteStart: failed to parse validity: " + ex.getMessage());
    }
    return validity;
  }

  /**
   * Out-of-range positions fall back to 0; loadRoles guarantees that roles is never empty, so
   * get(0) is always available.
   */
  final NamedTimestamp getSelectedRole() {
    int idx = this.roleSpinner.getSelectedItemPosition();
    if (idx < 0 || idx >= this.roles.size())
      idx = 0;

    NamedTimestamp role = (NamedTimestamp)this.roles.get(idx);
    return role;
  }

  /**
   * Returns null when no domains are known, which onPause relies on to avoid overwriting the
   * stored domain.
   */
  final String getSelectedDomain() {
    if (domains == null || domains.size() == 0)
      return null;

    int domainIdx = this.domainSpinner.getSelectedItemPosition();
    if (domainIdx < 0 || domainIdx >= domains.size())
      domainIdx = 0;
    String domain = (String)domains.get(domainIdx);
    return domain;
  }

  private void loadRoles() {
    List tmpRoles = loadSecurityRoles();

    for (Iterator it = tmpRoles.iterator(); it.hasNext();) {
      NamedTimestamp role = (NamedTimestamp)it.next();
      String roleLabel = role.name;
      // Because of the break, only the first matching entry is removed from the list shown to the
      // user.
      if ("Remote Management only".equalsIgnoreCase(roleLabel)) {
        it.remove();
        break;
      }
    }

    if (tmpRoles.size() == 0) {
      // The fallback role keeps getSelectedRole from indexing an empty list.
      tmpRoles.add(new NamedTimestamp("Default Security Role", 1048575L));
    }

    this.roles = tmpRoles;

    this.roleLabels = new ArrayList();
    for (Iterator it = roles.iterator(); it.hasNext(); ) {
      NamedTimestamp role = (NamedTimestamp)it.next();
      String roleLabel = role.name;

      // Known built-in role names are replaced by localized strings; any other name is shown
      // exactly as the configuration gives it.
      if (roleLabel.equalsIgnoreCase("Default Security Role")) {
        roleLabel = getString(R.string.roles_default_role);
      }
      else if (roleLabel.equalsIgnoreCase("Full access")) {
        roleLabel = getString(R.string.roles_full_access);
      }
      else if (roleLabel.equalsIgnoreCase("View only")) {
        roleLabel = getString(R.string.roles_view_only);
      }
      else if (roleLabel.equalsIgnoreCase("Inventory only")) {
        roleLabel = getString(R.string.roles_inventory_only);
      }
      else if (roleLabel.equalsIgnoreCase("Remote Management only")) {
        roleLabel = getString(R.string.roles_remote_management_only);
      }

      this.roleLabels.add(roleLabel);
    }

    ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, roleLabels);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.roleSpinner.setAdapter(adapter);
  }

  /**
   * Rebinds a new adapter over the current list on every call. When no domain is selected, the
   * first one is used. If domains exist while a reset is pending, the reset ends early and the
   * create controls are shown.
   */
  final void loadDomains() {
    if (this.domains == null) this.domains = new ArrayList();

    ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, this.domains);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.domainSpinner.setAdapter(adapter);

    if (this.selectedDomain == null && domains.size() > 0) {
      this.selectedDomain = (String)this.domains.get(0);
    }

    this.selectDomain(this.selectedDomain);

    // Ready to create new invitation
    boolean haveDomains = this.domains != null && this.domains.size() > 0;
    if (haveDomains && resetPending) {
      clearResetPending();
      updateView(0);
    }
    this.createButton.setEnabled(haveDomains);

    // Hide no domain label if create button is hidden
    boolean hideNoDomainLabel = haveDomains || (createButton.getVisibility() != View.VISIBLE);
    this.noDomainLabel.setVisibility(hideNoDomainLabel ? View.GONE : View.VISIBLE);
  }

  /**
   * Get security roles from host configuration
   */
  private static List loadSecurityRoles() {
    List roleTimestamps = null;
    XmlConfigHost cfg = null;

    try {
      cfg = new XmlConfigHost();
      roleTimestamps = cfg.getSecurityRoles();
    }
    finally {
      if (cfg != null)
        cfg.destroy();
    }

    return roleTimestamps;
  }

  private void handleIntent() {
    Intent intent = this.getIntent();
    Bundle extras = intent.getExtras();
  }

  /**
   * Removing resetTask ensures that a reset already queued cannot fire after the flag is cleared.
   */
  final void clearResetPending() {
    resetPending = false;
    handler.removeCallbacks(resetTask);
  }

  @Override
  public final void onConnected() {
    try {
      Message helpInviteRequest = Message.obtain(null, 27);
      hostLink.getMessenger().send(helpInviteRequest);
    }
    catch (RemoteException ex) {
      WLog.v("HelpInviteStart: link dead", ex);
    }
  }

  @Override
  public final void onBroadcast(String action, Bundle extras) {
    // Link broadcast
    if (action.equals("com.prileza.host.ACTION_HELP_INVITE_LINK")) {
      if (extras != null) {
        // Missing status or result extras default to 0, and a null link becomes "" so the equality
        // check below compares like with like.
        int newStatus = extras.getInt("status", 0);
        int errorCode = extras.getInt("result", 0);
        String newLink = extras.getString("link");
        if (newLink == null)
          newLink = "";
        // Redraws when the link or status changes, or when an error code is present even if
        // nothing else changed.
        boolean linkChanged = !TextUtils.equals(this.link, newLink) || this.linkStatus != newStatus;
        this.linkStatus = newStatus;
        this.link = newLink;
        
        if (linkChanged || errorCode != 0) {
          updateView(errorCode);
        }
        //start scheduled refreshing of invitation
        if (linkChanged && linkStatus == 2) {
          scheduleLinkRefresh();
        }
      }
    }
    // Domains
    else if (action.equals("com.prileza.host.ACTION_HELP_INVITE_DOMAINS")) {
      if (extras != null) {
        this.domains = extras.getStringArrayList("domains");
        // A missing extra yields null, which is replaced by an empty list so loadDomains and
        // getSelectedDomain can call size on it.
        if (this.domains == null) this.domains = new ArrayList();
        this.loadDomains();
      }
    }
    // Service status
    else if (action.equals("com.prileza.host.ACTION_HELP_INVITE_SERVICE_STATUS")) {
      if (extras != null) {
        serviceStatus = extras.getInt("serviceStatus", 0);
        
        // The flag is cleared after the first status broadcast whatever its value; only status 0
        // triggers the start message with code 2.
        if (scheduledStart) {
          if (serviceStatus == 0) {
            // Service not running. We need to start it 
            try {
              Message startHost = Message.obtain(null, 2);
              hostLink.getMessenger().send(startHost);

              linkRequested = true;
            } catch (RemoteException ex) {
              WLog.v("HelpRequest: link dead", ex);
            }
          }
          
          scheduledStart = false;
        }
        
        // Reset the screen after a delay once the requested service reports status 3
        if (serviceStatus == 3 && linkRequested) {
          linkRequested = false;
          resetPending = true;
          // resetTask fires 7000 ms later unless clearResetPending removes it first.
          handler.postDelayed(resetTask, 7000);
        }
       
        // Redraws after every status broadcast, including ones that change nothing.
        updateView(0);
      }
    }
  }

  @Override
  public final IntentFilter getFilter() {
    final IntentFilter broadcastFilter = new IntentFilter();
    broadcastFilter.addAction("com.prileza.host.ACTION_HELP_INVITE_LINK");
    broadcastFilter.addAction("com.prileza.host.ACTION_HELP_INVITE_DOMAINS");
    broadcastFilter.addAction("com.prileza.host.ACTION_HELP_INVITE_SERVICE_STATUS");
    return broadcastFilter;
  }

  @Override
  public final void onDisconnected() {
  }

  /**
   * Removes any queued refresh first, so at most one is pending. Code 26 is sent and the 30-second
   * repost made only while the messenger exists and the link is ready; otherwise nothing is
   * queued.
   */
  final void scheduleLinkRefresh() {
    handler.removeCallbacks(refreshTask);
    
    if (hostLink.getMessenger() != null && this.linkStatus == 2) {
      try {
        Message helpInviteRequest = Message.obtain(null, 26);
        hostLink.getMessenger().send(helpInviteRequest);
      }
      catch (RemoteException ex) {
        WLog.v("HelpRequest: link dead", ex);
      }
      
      handler.postDelayed(refreshTask, 30 * 1000 /*millisec*/);
    }    
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // The handler must exist before clearResetPending or scheduleLinkRefresh run, since both use
    // it.
    this.handler = new Handler(Looper.getMainLooper());
    this.dialog = null;

    selectedDomain = null;
    this.setContentView(R.layout.helpinvitestart);

    handleIntent();

    createButton = (Button)this.findViewById(R.id.btnCreateInvitation);
    createButton.setOnClickListener(this.inviteListener);
    clipboardButton = (Button)this.findViewById(R.id.btnClipboardInvitation);
    clipboardButton.setOnClickListener(this.clipboardListener);
    startHostButton = (Button) this.findViewById(R.id.btnStartHost);
    startHostButton.setOnClickListener(this.startHostListener);

    this.findViewById(R.id.btnCancelInvitation).setOnClickListener(this.inviteListener);
    this.findViewById(R.id.btnShareInvitation).setOnClickListener(this.shareListener);

    validitySpinner = (Spinner)this.findViewById(R.id.helpInviteValiditySpinner);
    roleSpinner     = (Spinner)this.findViewById(R.id.helpInviteRoles);
    domainSpinner   = (Spinner)this.findViewById(R.id.helpInviteDomains);
    
    confirmAccessCheckBox = (CheckBox)this.findViewById(R.id.helpInviteConfirmAccess);

    noDomainLabel = (TextView)this.findViewById(R.id.helpInviteLabelNoDomain);
    progressLayout = this.findViewById(R.id.helpInviteLayoutProgress);
    createdLayout = this.findViewById(R.id.helpInviteLayoutCreated);
    idleLayout = this.findViewById(R.id.helpInviteLayoutIdle);
    needHostLayout = this.findViewById(R.id.helpInviteLayoutNeedHost);
    
    // Missing saved state or a missing key both mean the automatic start is still owed.
    scheduledStart = (savedInstanceState == null) || savedInstanceState.getBoolean("isScheduledStart", true);
    linkRequested = false;
    resetPending = false;

    // Roles must be loaded before selectRole, which searches them.
    this.loadRoles();
    
    SharedPreferences uiPrefs = this.getSharedPreferences("HelpInviteUi", Context.MODE_MULTI_PROCESS);
    this.selectValidity(uiPrefs.getInt("validity", 10));
    this.selectRole(uiPrefs.getString("roleName", "Full access"));
    // Only stored here; it is applied to the spinner later, when loadDomains runs.
    this.selectedDomain = uiPrefs.getString("domain", null);
    this.confirmAccessCheckBox.setChecked(uiPrefs.getBoolean("confirmAccess", true));

    if (hostLink.bind(false) == false) {
      // host service could not be bound
    }
  }

  @Override
  protected Dialog onCreateDialog(int dialogCode, Bundle args) {
    Dialog dlg;
    switch (dialogCode) {
      case 1:
      {
        String msg = args.getString("msg");
        
        if (TextUtils.isEmpty(msg)) {
          msg = getString(R.string.helpinvitestart_create_error_connection_fmt, 131);
        }
        
        AlertDialog alert = new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, null)
            .create();

        dlg = alert;
        break;
      }

      default:
        dlg = super.onCreateDialog(dialogCode, args);
    }
    return dlg;
  }

  @Override
  protected void onDestroy() {
    // Pairs with the bind in onCreate.
    hostLink.unbind();

    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    this.setIntent(intent);

    this.handleIntent();
  }

  /**
   * Saves the current choices synchronously with commit, then drops all link state and pending
   * tasks, so after a resume the screen starts with no link until new broadcasts arrive.
   */
  @Override
  protected void onPause() {
    SharedPreferences prefs = getSharedPreferences("HelpInviteUi", Context.MODE_MULTI_PROCESS);

    this.selectedDomain = this.getSelectedDomain();

    SharedPreferences.Editor uiPrefs = prefs.edit();
    uiPrefs.putInt("validity", this.getValidity());
    uiPrefs.putString("roleName", this.getSelectedRole().name);
    if (selectedDomain != null)
      uiPrefs.putString("domain", this.selectedDomain);
    uiPrefs.putBoolean("confirmAccess", confirmAccessCheckBox.isChecked());
    uiPrefs.commit();

    this.linkRequested = false;
    clearResetPending();
    this.link = "";
    this.linkStatus = 0;
    this.handler.removeCallbacks(this.refreshTask);

    // Pairs with registerReceiver in onResume, so no broadcasts are handled while paused.
    hostLink.unregisterReceiver();

    super.onPause();
  }

  @Override
  protected void onPrepareDialog(int dialogCode, Dialog dialog, Bundle args) {
    super.onPrepareDialog(dialogCode, dialog, args);
    // Records the shown dialog so updateView can remove it before showing a new error.
    this.dialog = dialog;
  }

  @Override
  protected void onResume() {
    super.onResume();
    hostLink.registerReceiver();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Only scheduledStart is saved; onCreate reads it back to decide whether the automatic start
    // is still owed.
    outState.putBoolean("isScheduledStart", scheduledStart);
  }
}
