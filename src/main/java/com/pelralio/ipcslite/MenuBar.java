/*
 * Builds the app's bottom navigation bar and the popups reached from it. getMenuBar inflates a new
 * bar, lights the indicator for the active tab and wires buttons that start activities through the
 * shared IPCSService context. Its last button opens a submenu popup, which leads to the about
 * dialog, logout, user switching and a settings popup for the server URL and device key. Static
 * fields carry state between calls: menuBar holds the latest bar, subMenuBar the open submenu,
 * parentView an anchor and context, and subMenuIndex the highlighted submenu entry. getMenuBar
 * must have run before showSubmenuBar, updateMessageIcon or an anchorless showSettingsPopup,
 * because they dereference menuBar.
 */
package com.pelralio.ipcslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelralio.ipcslite.services.IPCSService;
import com.pelralio.ipcslite.utils.UIUtils;

import java.util.Locale;

public class MenuBar
{
  private static final String         TAG                 = "TAG";
  /**
   * Latest bar built by getMenuBar. Each call replaces it, and showSubmenuBar (for its height),
   * updateMessageIcon and showSettingsPopup (as a fallback anchor) read it.
   */
  public static View            menuBar             = null;
  /**
   * Submenu popup currently shown. showSubmenuBar replaces it, and it is dismissed when a new bar
   * is built or the settings popup opens.
   */
  public static PopupWindow     subMenuBar          = null;
  /**
   * Public anchor for the settings popup and the source of the about dialog's context. When it is
   * null, settings anchors on menuBar and the about button does nothing.
   */
  public static View            parentView          = null;
  /**
   * Chooses between the badge and plain message icon in getMenuBar and updateMessageIcon.
   */
  public static boolean         showBadgeIcon       = false;
  /**
   * Which submenu indicator showSubmenuBar lights: 2, 3 or 4. Main-tab clicks reset it to 0 so no
   * submenu entry is highlighted; logout sets 3, user switch sets 4.
   */
  public static int             subMenuIndex        = 0;
  
  public MenuBar()
  {
  }

  /**
   * Inflates a fresh bar on every call and stores it in menuBar. index 1 to 4 lights the matching
   * indicator; any other value, such as 0, leaves all four off.
   */
  public static View getMenuBar(final int index)
  {
    LayoutInflater inflater = (LayoutInflater) IPCSService.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    menuBar = inflater.inflate(R.layout.menu_bar, null, false);

    // All indicators are reset first so that at most one ends up lit.
    menuBar.findViewById(R.id.indicator1).setBackgroundColor(IPCSService.context.getResources().getColor(R.color.indicator_off));
    menuBar.findViewById(R.id.indicator2).setBackgroundColor(IPCSService.context.getResources().getColor(R.color.indicator_off));
    menuBar.findViewById(R.id.indicator3).setBackgroundColor(IPCSService.context.getResources().getColor(R.color.indicator_off));
    menuBar.findViewById(R.id.indicator4).setBackgroundColor(IPCSService.context.getResources().getColor(R.color.indicator_off));
    
    if(index == 1) menuBar.findViewById(R.id.indicator1).setBackgroundColor(IPCSService.context.getResources().getColor(R.color.indicator_on));
    else if(index == 2) menuBar.findViewById(R.id.indicator2).setBackgroundColor(IPCSService.context.getResources().getColor(R.color.indicator_on));
    else if(index == 3) menuBar.findViewById(R.id.indicator3).setBackgroundColor(IPCSService.context.getResources().getColor(R.color.indicator_on));
    else if(index == 4) menuBar.findViewById(R.id.indicator4).setBackgroundColor(IPCSService.context.getResources().getColor(R.color.indicator_on));
    
    menuBar.findViewById(R.id.showEventViewButton).setOnClickListener
    (
      new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Leaving through a main tab clears the submenu highlight for the next time the submenu
          // opens.
          subMenuIndex = 0;
          Intent eventlistView = new Intent(IPCSService.context, EventView.class);
          // NEW_TASK allows the start from a non-Activity context. Only this tab also adds
          // CLEAR_TOP, which removes activities stacked above an existing EventView.
          eventlistView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          IPCSService.context.startActivity(eventlistView);
        }
      }
    );        

    menuBar.findViewById(R.id.showMessageViewButton).setOnClickListener
    (
      new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          subMenuIndex = 0;
          Intent messagelistView = new Intent(IPCSService.context, MessageView.class);
          messagelistView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          IPCSService.context.startActivity(messagelistView);
        }
      }
    );
    
    // Without the flag the button keeps the icon set in the layout; updateMessageIcon can swap it
    // later.
    if(showBadgeIcon)
    {
      Drawable messageDrawable = getScaledMessageDrawable(true);
      ((Button)menuBar.findViewById(R.id.showMessageViewButton)).setCompoundDrawablesWithIntrinsicBounds(null, messageDrawable, null, null);
    }
    
    menuBar.findViewById(R.id.showLocationViewButton).setOnClickListener
    (
      new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          subMenuIndex = 0;
          Intent userLocationView = new Intent(IPCSService.context, UserLocationView.class);
          userLocationView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          IPCSService.context.startActivity(userLocationView);
        }
      }
    );
        
    menuBar.findViewById(R.id.showAdditionalFeaturesButton).setOnClickListener
    (
      new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Exceptions from building the submenu are only printed, so the click cannot crash the
          // UI.
          try
          {
            showSubmenuBar(v);
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    );
    
    try
    {
      // Closes a submenu left open from the previous bar so it does not float over the newly shown
      // screen.
      if(subMenuBar != null) subMenuBar.dismiss();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return menuBar;
  }
  
  /**
   * Wraps a view in a focusable, full-width popup. The transparent background together with
   * outside-touchable lets touches outside the popup reach the interceptor.
   */
  public static PopupWindow getSubmenuBar(final View popupView)
  {
    final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
    popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    popupWindow.setOutsideTouchable(true);
    popupWindow.setTouchInterceptor(new View.OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent event)
      {
        // Outside touches close the popup. Returning false leaves every touch to normal handling,
        // so buttons inside still get their clicks.
        if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
        {
          popupWindow.dismiss();
        }
        return false;
      }
    });
    return popupWindow;
  }

  /**
   * The parameter shadows the static parentView. Here it is the clicked button and is used only as
   * the window anchor for showAtLocation.
   */
  private static void showSubmenuBar(final View parentView)
  {
    LayoutInflater inflater = (LayoutInflater)IPCSService.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View popupView = inflater.inflate(R.layout.submenu_bar, null, false);
    
    popupView.findViewById(R.id.indicator1).setBackgroundColor(IPCSService.context.getResources().getColor(R.color.indicator_off));
    popupView.findViewById(R.id.indicator2).setBackgroundColor(IPCSService.context.getResources().getColor(R.color.indicator_off));
    popupView.findViewById(R.id.indicator3).setBackgroundColor(IPCSService.context.getResources().getColor(R.color.indicator_off));
    popupView.findViewById(R.id.indicator4).setBackgroundColor(IPCSService.context.getResources().getColor(R.color.indicator_off));
    
    // Index 1 is never highlighted in the submenu, so 0 or 1 leaves every indicator off.
    if(subMenuIndex == 2) popupView.findViewById(R.id.indicator2).setBackgroundColor(IPCSService.context.getResources().getColor(R.color.indicator_on));
    else if(subMenuIndex == 3) popupView.findViewById(R.id.indicator3).setBackgroundColor(IPCSService.context.getResources().getColor(R.color.indicator_on));
    else if(subMenuIndex == 4) popupView.findViewById(R.id.indicator4).setBackgroundColor(IPCSService.context.getResources().getColor(R.color.indicator_on));
    
    // Assigned before the listeners are attached, because the settings listener dismisses
    // subMenuBar.
    subMenuBar = getSubmenuBar(popupView);
    
    popupView.findViewById(R.id.showAboutButton).setOnClickListener
    (
    new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Reads the static field explicitly rather than the shadowing parameter. If the field was
        // never set, the click is silently ignored.
        if (MenuBar.parentView != null)
        {
          Context c = MenuBar.parentView.getContext();

          AlertDialog dialog = constructAboutDialog(c);

          if (dialog != null)
          {
            dialog.show();
          } else
          {
            // Reached when constructAboutDialog returns null, which happens when the package
            // version lookup fails.
            Toast.makeText(IPCSService.context, "Could not open about dialog!", Toast.LENGTH_SHORT).show();
          }
        }
      }
    }
    );

    popupView.findViewById(R.id.showLogoutViewButton).setOnClickListener
    (
      new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Recorded before navigating so the next submenu opened lights indicator 3.
          subMenuIndex = 3;
          Intent loginView = new Intent(IPCSService.context, LoginView.class);
          loginView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          loginView.putExtra("logout", true);
          IPCSService.context.startActivity(loginView);
        }
      }
    );

    popupView.findViewById(R.id.showLoginViewButton).setOnClickListener
    (
      new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          subMenuIndex = 4;
          // A value of "1" routes user switching through the PIN screen; any other value uses the
          // login screen with the switch_user extra.
          if(IPCSService.quickUserSwitch.equals("1"))
          {
            Intent pinView = new Intent(IPCSService.context, PinView.class);
            pinView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            pinView.putExtra("switch_user_with_pin", true);
            IPCSService.context.startActivity(pinView);
          }
          else
          {
            Intent loginView = new Intent(IPCSService.context, LoginView.class);
            loginView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            loginView.putExtra("switch_user", true);
            IPCSService.context.startActivity(loginView);
          }
        }
      }
    );

    popupView.findViewById(R.id.showSettingsPopup).setOnClickListener
    (
      new OnClickListener()
      {
        public void onClick(View v)
        {
          try
          {
            // The settings popup opens before the submenu closes. If it throws, the submenu stays
            // open and the error is printed.
            showSettingsPopup();
            if(subMenuBar != null) subMenuBar.dismiss();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    );
    
    // Anchored to the bottom-right and raised by the bar's height so the popup sits just above the
    // bar; an unmeasured bar gives an offset of 0.
    subMenuBar.showAtLocation(parentView, Gravity.BOTTOM | Gravity.RIGHT, 0, menuBar.getHeight());
  }

  /**
   * Reloads settings first so the IPCSService values read by the init helpers are current. It then
   * wires save and close and centres the popup.
   */
  public static void showSettingsPopup()
  {
    AccountHandler.instance().loadSettings();

    LayoutInflater layoutInflater = (LayoutInflater) IPCSService.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View settingsPopUpView     = layoutInflater.inflate(R.layout.settings_popup, null, false);
    final CustomPopupWindow settingsPopup = new CustomPopupWindow(IPCSService.context, settingsPopUpView, true, false);

    initSettingsUrl(settingsPopUpView);
    initSettingsKeyId(settingsPopUpView);
    
    Button saveButton       = (Button) settingsPopUpView.findViewById(R.id.saveButton);
    
    saveButton.setOnClickListener
    (
      new Button.OnClickListener()
      {
        public void onClick(View v)
        {
          doSettingsSave(settingsPopUpView, settingsPopup);
        }
      }
    );

    Button closeButton = (Button) settingsPopUpView.findViewById(R.id.closePopupButton);

    closeButton.setOnClickListener(
      new Button.OnClickListener()
      {
        public void onClick(View v)
        {
          if (settingsPopup != null)
          {
            settingsPopup.dismiss();
          }
        }
      }
    );

    // Falls back to menuBar when no parentView has been set, which needs getMenuBar to have run.
    if(parentView == null) settingsPopup.showAtLocation(menuBar, Gravity.CENTER, 0, 0);
    else settingsPopup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
  }

  /**
   * Shows the saved base URL and device labels. If a pending newUrl exists, it prefills the edit
   * field with that URL minus its scheme and sets the protocol checkbox to match.
   */
  private static void initSettingsUrl(final View settingsPopUpView)
  {
    String currentURL =  IPCSService.context.getString(R.string.current_url) + ": " + IPCSService.baseURL;

    /* HTTPS-check-checkbox */
    CheckBox httpsCheck = (CheckBox) settingsPopUpView.findViewById(R.id.protocolCheckBox);

    if(httpsCheck != null)
    {
      // Below API 12 the checkbox is disabled and the initial setHttpsText call is skipped, so the
      // label keeps its layout text.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
      {
        httpsCheck.setEnabled(false);
        //https text view stays hinted as http)
      }
      else
      {
        //check current protocol and set checked and text accordingly
        if(IPCSService.baseURL.startsWith("https://")) setHttpsText(true, settingsPopUpView);
        else setHttpsText(false, settingsPopUpView); //to update hint of https text view...

        // Attached after the initial state is set. A later setChecked from the prefill below fires
        // it again, which re-applies the same text and state.
        httpsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            setHttpsText(isChecked, settingsPopUpView);
          }
        });
      }
    }

    // The device name and description views are only filled and shown when the values are
    // non-empty.
    if(IPCSService.deviceName.length() > 0)
    {
      ((TextView) settingsPopUpView.findViewById(R.id.deviceNameTextView)).setText(IPCSService.deviceName);
      settingsPopUpView.findViewById(R.id.deviceNameTextView).setVisibility(View.VISIBLE);
    }
    if(IPCSService.deviceDescription.length() > 0)
    {
      ((TextView) settingsPopUpView.findViewById(R.id.deviceDescriptionTextView)).setText(IPCSService.deviceDescription);
      settingsPopUpView.findViewById(R.id.deviceDescriptionTextView).setVisibility(View.VISIBLE);
    }
    ((TextView) settingsPopUpView.findViewById(R.id.baseURLTextView)).setText(currentURL);

    EditText editField = (EditText) settingsPopUpView.findViewById(R.id.baseURLEditText);

    if(editField != null && !IPCSService.newUrl.isEmpty())
    {
      String newUrl = IPCSService.newUrl;

      if(newUrl.startsWith("https://"))
      {
        setHttpsText(true, settingsPopUpView);
        newUrl = newUrl.replace("https://", "");
      }
      else
      {
        setHttpsText(false, settingsPopUpView);
        newUrl = newUrl.replace("http://", "");
      }

      editField.setText(newUrl);
    }
  }

  /**
   * Keeps the protocol label and checkbox in step. The checkbox is only touched when the label
   * view exists.
   */
  private static void setHttpsText(boolean httpsEnabled, final View settingsPopUpView)
  {
    TextView httpsText = (TextView) settingsPopUpView.findViewById(R.id.httpProtocol);
    CheckBox httpsCheck = (CheckBox) settingsPopUpView.findViewById(R.id.protocolCheckBox);

    if(httpsText != null)
    {
      if(httpsEnabled)
      {
        httpsText.setText("https://");
        httpsCheck.setChecked(true);
      }
      else
      {
        httpsText.setText("http://");
        httpsCheck.setChecked(false);
      }
    }
  }

  /**
   * Labels the current key as "key-" followed by deviceKey and prefills the edit field with any
   * pending newKey.
   */
  private static void initSettingsKeyId(final View settingsPopUpView)
  {
    TextView currentKeyTextView = (TextView) settingsPopUpView.findViewById(R.id.keyIdTextView);

    if(currentKeyTextView != null)
    {
      String text = IPCSService.context.getString(R.string.current_key) + ": key-" + IPCSService.deviceKey;

      currentKeyTextView.setText(text);
    }

    EditText editField = (EditText)settingsPopUpView.findViewById(R.id.keyIdEditText);

    if(editField != null && !IPCSService.newKey.isEmpty()) editField.setText(IPCSService.newKey);
  }

  /**
   * An empty URL or key field leaves that setting unchanged. If either field is non-empty, the
   * popup closes and the values are either held for logout or persisted at once.
   */
  private static void doSettingsSave(View settingsPopUpView, CustomPopupWindow settingsPopup)
  {
    String baseURL = ((EditText) settingsPopUpView.findViewById(R.id.baseURLEditText)).getText().toString();
    boolean settingsChanged = false;

    if(baseURL.length() != 0)
    {
      InputMethodManager mgr =(InputMethodManager) IPCSService.context.getSystemService(Context.INPUT_METHOD_SERVICE);
      // Hides the keyboard, whether it was open or not.
      mgr.hideSoftInputFromWindow(settingsPopUpView.getWindowToken(), 0);

      // The field holds the address without a scheme, so the checkbox decides which scheme is
      // prefixed.
      if(((CheckBox) settingsPopUpView.findViewById(R.id.protocolCheckBox)).isChecked())
        baseURL = "https://" + baseURL;
      else
        baseURL = "http://" + baseURL;

      // Only the scheme and host are lowercased; the path keeps its case.
      String url = IPCSService.checkHttps(baseURL);
      int pathStart = url.indexOf('/', url.indexOf("://") + 3);
      // With no path, the whole URL is lowercased.
      if(pathStart < 0) pathStart = url.length();
      IPCSService.newUrl = url.substring(0, pathStart).toLowerCase(Locale.ROOT) + url.substring(pathStart);
      
      settingsChanged = true;
      
      Toast.makeText(IPCSService.context, R.string.url_saved, Toast.LENGTH_LONG).show();
    }

    EditText keyEditText = (EditText)settingsPopUpView.findViewById(R.id.keyIdEditText);

    if(keyEditText != null)
    {
      String newKey = keyEditText.getText().toString();
      // An empty key field keeps the current key.
      if(newKey.length() > 0)
      {
        IPCSService.newKey = newKey;
        settingsChanged = true;
      }
    }

    // If both fields were empty, the popup stays open and nothing is applied.
    if(settingsChanged && settingsPopup != null)
    {
      settingsPopup.dismiss();
      
      //if user is logged in, log out
      if(!IPCSService.account.isEmpty())
      {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
        serviceIntent.putExtra("initiate_logout", true);
        IPCSService.context.sendBroadcast(serviceIntent);
      }
      else
      {
        if(!IPCSService.newKey.isEmpty())
        {
          AccountHandler.instance().saveDeviceKey(IPCSService.newKey);
          IPCSService.newKey = "";
        }
        
        if(!IPCSService.newUrl.isEmpty())
        {
          AccountHandler.instance().saveBaseURL(IPCSService.newUrl);
          IPCSService.newUrl = "";
        }
      }
    }
  }

  /**
   * Swaps the message button icon for the current showBadgeIcon value, in either direction;
   * menuBar must already exist.
   */
  public static void updateMessageIcon()
  {
    if(showBadgeIcon)
    {
      Drawable messageDrawable = getScaledMessageDrawable(true);
      if(messageDrawable != null) ((Button) menuBar.findViewById(R.id.showMessageViewButton)).setCompoundDrawablesWithIntrinsicBounds(null, messageDrawable, null, null);
    }
    else
    {
      Drawable messageDrawable = getScaledMessageDrawable(false);
      if(messageDrawable != null) ((Button) menuBar.findViewById(R.id.showMessageViewButton)).setCompoundDrawablesWithIntrinsicBounds(null, messageDrawable, null, null);
    }
  }

  private static Drawable getScaledMessageDrawable(boolean showBadge)
  {
    // The mask extracts the screen size bucket. Small maps to 48, normal to 64, large to 96 and
    // xlarge to 128, and an undefined size falls back to 64.
    int size = IPCSService.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    
    if(size == Configuration.SCREENLAYOUT_SIZE_SMALL)
    {
      if(showBadge) return IPCSService.context.getResources().getDrawable(R.drawable.messages_badge_48);
      else return IPCSService.context.getResources().getDrawable(R.drawable.messages_48);
    }
    else if(size == Configuration.SCREENLAYOUT_SIZE_NORMAL)
    {
      if(showBadge) return IPCSService.context.getResources().getDrawable(R.drawable.messages_badge_64);
      else return IPCSService.context.getResources().getDrawable(R.drawable.messages_64);
    }
    else if(size == Configuration.SCREENLAYOUT_SIZE_LARGE)
    {
      if(showBadge) return IPCSService.context.getResources().getDrawable(R.drawable.messages_badge_96);
      else return IPCSService.context.getResources().getDrawable(R.drawable.messages_96);
    }
    else if(size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
    {
      if(showBadge) return IPCSService.context.getResources().getDrawable(R.drawable.messages_badge_128);
      else return IPCSService.context.getResources().getDrawable(R.drawable.messages_128);
    }
    else
    {
      if(showBadge) return IPCSService.context.getResources().getDrawable(R.drawable.messages_badge_64);
      else return IPCSService.context.getResources().getDrawable(R.drawable.messages_64);
    }
  }

  /**
   * Returns null when the context is null or the package version cannot be found. Otherwise it
   * builds a dialog whose text is about_text formatted with the version name.
   */
  private static AlertDialog constructAboutDialog(Context c)
  {
    AlertDialog alertDialog = null;

    if (c != null)
    {

      try
      {
        String versionName = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;

        TextView message = new TextView(c);

        SpannableString s = new SpannableString(c.getString(R.string.about_text, versionName));
        // Web URLs become spans, and LinkMovementMethod makes them clickable inside the dialog.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        message.setText(s);
        message.setMovementMethod(LinkMovementMethod.getInstance());

        message.setTextColor(Color.WHITE);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        message.setLinkTextColor(Color.WHITE);

        //For crashability testing, in a debuggable build only.
        if((c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
          // Only attached when the app is built debuggable. A long click deliberately throws to
          // crash the app.
          message.setOnLongClickListener(new View.OnLongClickListener()
          {
            @Override public boolean onLongClick(View v)
            {
              Log.d("AutoLogin", "About dialog long click");
              throw new IllegalStateException("Controlled crash for testing automatic relogin.");
            }
          });
        }
        // A null listener on the positive button means it just closes the dialog.
        AlertDialog.Builder builder = UIUtils.createAlertDialogBuilder(c).setTitle(c.getString(R.string.app_name)).setView(message)
          .setIcon(R.drawable.logo).setPositiveButton(c.getString(R.string.close), null);

        alertDialog = builder.create();
      } catch (PackageManager.NameNotFoundException nnfe)
      {
      }
    }
    return alertDialog;
  }
}
