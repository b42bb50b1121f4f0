/*
 * Builds an Android dialog view with a WebView filling a vertical layout, plus an optional header
 * row. The header holds a centred title, a hidden progress spinner on the left and, when an image
 * name is given, a close button on the right. Page and browser events go to WebDialogClient and
 * BrowserChromeClient. Back-key and close-button events go to BackKeyListener and ClickListener.
 * dismissDialog hands closing to the EventAdapter set through setListener, and dismiss closes the
 * underlying Dialog at most once.
 */
package mojo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WebDialog
{
  /**
   * Set by the first dismiss so later calls do nothing.
   */
  private boolean dismissed;

  private Context context;
  private Dialog dialog;
  private View rootView;
  private TextView titleView;
  private WebView webView;
  protected ProgressBar progressBar;
  EventAdapter listener;

  /**
   * The layout's background colour comes from style.strokeWidth. The title colour comes from
   * style.color.
   */
  WebDialog(Dialog dialog, TextStyle style)
  {
    this.dialog = dialog;

    Context context = dialog.getContext();
    this.context = context;

    // Cookie acceptance is switched on in the process-wide CookieManager, not just for this view.
    CookieManager.getInstance().setAcceptCookie(true);
    this.dialog.setOnKeyListener(new BackKeyListener(this));

    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(style.strokeWidth);
    layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

    // The header row is built only when style.underlined is true; otherwise titleView and
    // progressBar stay null.
    if (style.underlined)
    {
      ViewGroup frame = new RelativeLayout(context);
      frame.setBackgroundColor(Color.TRANSPARENT);
      frame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      layout.addView(frame);

      this.titleView = new TextView(context);
      titleView.setBackgroundColor(Color.TRANSPARENT);
      titleView.setTextColor(style.color);
      titleView.setPadding(0, 4, 0, 0);
      titleView.setTypeface(Typeface.DEFAULT_BOLD);
      titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
      // The title shows this text until setTitle replaces it.
      titleView.setText(Platform.encodeName("Connecting"));
      titleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      frame.addView(titleView);

      this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
      progressBar.setIndeterminate(true);
      RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

      // CENTER_VERTICAL is added only when SdkCompat reports an SDK version above 3.
      if (SdkCompat.sdkVersion > 3)
      {
        spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL);
      }

      progressBar.setLayoutParams(spinnerParams);
      // INVISIBLE rather than GONE keeps the spinner's space in the layout while it is hidden.
      progressBar.setVisibility(View.INVISIBLE);
      progressBar.setPadding(2, 4, 2, 4);
      frame.addView(progressBar);

      // The close button is added only when style.fontName names a bitmap that
      // Platform.decodeBitmap can load.
      if (style.fontName != null)
      {
        Bitmap image = Platform.decodeBitmap(style.fontName);
        BitmapDrawable drawable = SdkCompat.instance.createDrawable(image);
        ImageButton button = new ImageButton(context);
        int left = button.getPaddingLeft();
        button.setPadding(left, 4, left, 4);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageDrawable(drawable);
        button.setFocusable(true);
        button.setOnClickListener(new ClickListener(this));
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (SdkCompat.sdkVersion > 3)
        {
          buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        button.setLayoutParams(buttonParams);
        frame.addView(button);
      }
    }

    // The WebView is added last, so it sits below the header and takes the remaining height.
    this.webView = new WebView(context);
    webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    webView.setClickable(true);
    webView.requestFocus();
    webView.setWebViewClient(new WebDialogClient(this));
    webView.setWebChromeClient(new BrowserChromeClient(this));
    layout.addView(webView);

    WebSettings settings = webView.getSettings();
    // JavaScript, built-in zoom and UTF-8 as the default text encoding are enabled for every page
    // this dialog loads.
    settings.setJavaScriptEnabled(true);
    settings.setDefaultTextEncodingName("UTF-8");
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);

    this.rootView = layout;
  }

  /**
   * Builds nothing, so getView returns null and the other methods have no views to use.
   */
  public WebDialog()
  {
  }

  public final View getView()
  {
    return rootView;
  }

  public final void setTitle(String title)
  {
    // Without a header row, the title is silently ignored.
    if (titleView != null)
    {
      titleView.setText(title);
    }
  }

  /** Closes the dialog through its listener's action. */
  static void dismissDialog(WebDialog dialog)
  {
    // setListener must have been called first, because the listener alone decides how the dialog
    // closes.
    dialog.listener.onClose(dialog);
  }

  public final void setListener(EventAdapter listener)
  {
    this.listener = listener;
  }

  public final void dismiss()
  {
    if (!dismissed)
    {
      dismissed = true;
      dialog.dismiss();
    }
  }

  public final void loadUrl(String url)
  {
    if (url.indexOf(':') == -1)
    {
      url = "file:///android_asset/" + url;
    }

    webView.loadUrl(url);
  }
}
