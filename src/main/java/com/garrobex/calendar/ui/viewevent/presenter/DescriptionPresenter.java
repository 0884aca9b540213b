/*
 * Shows an event's description in a WebView and sends links tapped in it to other apps. The
 * description, plain description, busy flag and method each mark an id in an inner
 * PendingIdTracker. On completion the state picks the text to show, and renderHtml wraps plain
 * text in a themed HTML page, runs it through three HTML filter passes, turns "label <url>" text
 * into anchors, loads the result and reveals the container. Link taps never load inside the
 * WebView: the client turns them into Intents and shows a toast when no app can handle one.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.calendar.ui.viewevent.datasource.QuotedTextFormatter;
import com.garrobex.common.html.FirstPassHtmlFilter;
import com.garrobex.common.html.HtmlFilterChain;
import com.garrobex.common.html.SecondPassHtmlFilter;
import com.garrobex.common.html.ThirdPassHtmlFilter;
import com.garrobex.common.ui.theme.HubDarkTheme;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DescriptionPresenter {

  /**
   * Group 1 is the run of non-'>' characters just before '<'; the URL pattern's own groups follow
   * from group 2, and renderHtml rebuilds the href from them.
   */
  private final static Pattern linkPattern = Pattern.compile("([^>]+)<" + Patterns.WEB_URL + ">");

  private final View container;
  private final WebView webView;
  private final DescriptionState state = new DescriptionState();

  public DescriptionPresenter(View root) {
    Preconditions.checkNotNull(root, "DescriptionPresenter: root view is null");

    container = root.findViewById(R.id.view_event_fragment_description_container);
    webView = (WebView) root.findViewById(R.id.view_event_fragment_description_content);
    Preconditions.checkNotNull(container, "DescriptionPresenter: container view is null");
    Preconditions.checkNotNull(webView, "DescriptionPresenter: web view is null");

    webView.setScrollContainer(false);
    webView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        ViewEventTelemetry.reportDescription(v.getContext());
        // Returning false leaves the long click unconsumed, so the WebView's own long-press
        // handling still runs after the telemetry report.
        return false;
      }
    });
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final Context context = view.getContext();

        Intent intent;
        final Uri uri = Uri.parse(url);
        // The scheme is chosen by prefix: mailto and geo open with ACTION_VIEW, tel opens the
        // dialer without placing a call, and anything else is viewed as text/html.
        if (url.startsWith("mailto:")) {
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(uri);
        } else if (url.startsWith("tel:")) {
          intent = new Intent(Intent.ACTION_DIAL);
          intent.setData(uri);
        } else if (url.startsWith("geo:")) {
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(uri);
        } else {
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(uri, "text/html");
        }
        try {
          context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
          // The same prefixes pick the toast and log message, so the last branch covers every URL
          // that is not mailto, tel or geo.
          if (url.startsWith("mailto:")) {
            Toast.makeText(context, R.string.calendar_launch_bbhub_failure, Toast.LENGTH_SHORT).show();
            LogUtils.errorWithThrowable("DescriptionPresenter",
                                        ex,
                                        "ActivityNotFoundException: Unable to launch hub");
          } else if (url.startsWith("tel:")) {
            Toast.makeText(context, R.string.calendar_launch_phone_failure, Toast.LENGTH_SHORT).show();
            LogUtils.errorWithThrowable("DescriptionPresenter",
                                        ex,
                                        "ActivityNotFoundException: Unable to launch phone");
          } else if (url.startsWith("geo:")) {
            Toast.makeText(context, R.string.calendar_launch_maps_failure, Toast.LENGTH_SHORT).show();
            LogUtils.errorWithThrowable("DescriptionPresenter",
                                        ex,
                                        "ActivityNotFoundException: Unable to launch Google Maps");
          } else {
            Toast.makeText(context, R.string.calendar_launch_browser_failure, Toast.LENGTH_SHORT).show();
            LogUtils.errorWithThrowable("DescriptionPresenter",
                                        ex,
                                        "ActivityNotFoundException: Unable to launch browser");
          }
        }

        // Returning true keeps the WebView from loading the link itself, whether or not an app was
        // found.
        return true;
      }
    });
  }

  public void setDescription(String description) {
    ThemeManager themeManager = ThemeManager.getInstance(webView.getContext());
    // The CSS is added only to non-empty text, so an empty description stays empty and onComplete
    // can still fall back to the plain description.
    if(themeManager.getCurrentFlavour().equals(themeManager.getDarkFlavour())
        && !TextUtils.isEmpty(description)) {
      state.setDescription(HubDarkTheme.getDarkThemeCss() + description);
    } else {
      state.setDescription(description);
    }
  }

  public void setPlainDescription(String plainDescription) {
    state.setPlainDescription(plainDescription);
  }

  public void setBusy(boolean busy) {
    state.setBusy(busy);
  }

  public void setMethod(String method) {
    // Null is rejected here, although the state sets a null method itself when busy is set to
    // true.
    Preconditions.checkNotNull(method);
    state.setMethod(method);
  }

  private void renderHtml(String content) {
    LogUtils.debug("DescriptionPresenter", "present");

    // The untrimmed content, not this copy, decides container visibility at the end.
    String text = content.trim();

    // Fix all newlines
    text = text.replaceAll("\r\n", "<br/>");
    // Running after the CRLF pass turns a Windows line break into a single <br/> instead of
    // leaving a stray \r before it.
    text = text.replaceAll("\n", "<br/>");

    // Does it need fixing (e.g. from plain text)
    if (!Pattern.compile("<html|<body", Pattern.CASE_INSENSITIVE).matcher(text).find()) {

      // Get the colours
      final Context ctx = webView.getContext();
      // Colours come from the current theme attributes, with the light-theme colours as the
      // fallback.
      int primaryText = ThemeManager.getInstance(ctx).getThemeColor(ctx,
                                                                    R.attr.commonui_textColourPrimary,
                                                                    R.color.commonui_light_textColourPrimary);
      int primaryBg = ThemeManager.getInstance(ctx).getThemeColor(ctx,
                                                                  R.attr.commonui_backgroundColourPrimary,
                                                                  R.color.commonui_light_backgroundColourPrimary);

      // Surround in a basic HTML skeleton
      String fixedContent = "<html>" +
                            "<style> " +
                            "body {" +
                            "color: " + toHexColor(primaryText) + "; " +
                            "background-color: " + toHexColor(primaryBg) +
                            "}" +
                            "</style>" +
                            "<body>" +
                            "<div style=\"white-space: pre-line; word-wrap: break-word;\">";
      // Only text with no <html or <body tag gets this wrapper; a full document is passed on with
      // just the newline conversion.
      fixedContent += text;
      fixedContent += "</div></body></html>";
      text = fixedContent;
    }

    // The three passes run in this list order over the whole text, wrapper included.
    List<HtmlFilterChain.Filter> filters = new ArrayList<HtmlFilterChain.Filter>();
    filters.add(new FirstPassHtmlFilter());
    filters.add(new SecondPassHtmlFilter());
    filters.add(new ThirdPassHtmlFilter());

    String result = HtmlFilterChain.apply(text, filters);

    // Turn "label <url>" occurrences into anchors, keeping the label's surrounding whitespace
    Matcher m = linkPattern.matcher(result);
    while (m.find()) {

      // The full match is what gets replaced; groups from 2 onward come from the URL pattern.
      String replace = m.group(0);

      StringBuilder sb = new StringBuilder();
      // The href joins the URL groups in order, skipping empty groups and any group already
      // contained in the text built so far, so a nested group repeating part of an outer one is
      // not appended twice.
      for (int i = 2; i <= m.groupCount(); i++) {
        String str = m.group(i);
        if (!TextUtils.isEmpty(str) && sb.indexOf(str) == -1) {
          sb.append(str);
        }
      }
      String href = sb.toString();

      String embedded = m.group(1);

      String trimmed = embedded.trim();

      StringBuilder prefixSb = new StringBuilder();
      // Leading and trailing whitespace of the label is moved outside the anchor. Example: the
      // label "  Agenda " gives prefix "  ", suffix " " and the output "  <a href=...>Agenda</a>
      // ".
      for (int i = 0; i < embedded.length(); i++) {
        char c = embedded.charAt(i);
        if (Character.isWhitespace(c)) {
          prefixSb.append(c);
        } else {
          break;
        }
      }
      String prefix = prefixSb.toString();

      StringBuilder suffixSb = new StringBuilder();
      for (int i = embedded.length() - 1; i >= 0; i--) {
        char c = embedded.charAt(i);
        if (Character.isWhitespace(c)) {
          suffixSb.append(c);
        } else {
          break;
        }
      }
      // The suffix is collected from the end backwards, so it is reversed to restore the original
      // order.
      String suffix = suffixSb.reverse().toString();

      sb = new StringBuilder();
      sb.append(prefix);
      sb.append("<a href=\"");
      sb.append(href);
      sb.append("\">");
      sb.append(trimmed);
      sb.append("</a>");
      sb.append(suffix);
      String with = sb.toString();

      // replace swaps every copy of the matched text at once. The matcher still scans the filtered
      // text as it was before any replacement, so a later match of the same text finds nothing
      // left to replace.
      result = result.replace(replace, with);
    }
    // Loading with a base URL passes the data as-is, so characters such as '#' are kept.
    webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);

    if (!TextUtils.isEmpty(content)) {
      // The container is only made visible here; this class never hides it.
      container.setVisibility(View.VISIBLE);
    }
  }

  private String toHexColor(int color) {
    // Drops the alpha byte and pads to six hex digits. Example: 0xFF336699 gives "#336699", and
    // opaque black 0xFF000000 gives "#000000".
    return String.format("#%06X", (0xFFFFFF & color));
  }


  private class DescriptionState extends PendingIdTracker {

    public String description;
    public String plainDescription;
    public boolean busy;
    public String method;

    public void setDescription(String description) {
      this.description = description;
      markDone(20);
    }

    public void setPlainDescription(String plainDescription) {
      this.plainDescription = plainDescription;
      markDone(21);
    }

    public void setBusy(boolean busy) {
      this.busy = busy;
      markDone(51);

      if (busy) {
        // Busy also marks the method id with a null method, so the state can complete without
        // setMethod being called; a null method then takes the quoted-text branch in onComplete.
        setMethod(null);
      }
    }

    public void setMethod(String method) {
      this.method = method;
      markDone(38);
    }

    @Override
    protected List<Integer> createPendingIds() {
      // The four ids marked by the four setters above; setBusy(true) marks two of them.
      return Arrays.asList(new Integer[]{20,
                           21,
                           51,
                           38});
    }

    @Override
    protected void onComplete() {
      String html = null;

      // For REQUEST and CANCEL, matched ignoring case, one text is shown as is: the trimmed
      // description if it has text, else the trimmed plain description, else nothing.
      if (method != null && (method.equalsIgnoreCase("REQUEST") || method.equalsIgnoreCase("CANCEL"))) {
        final String desc = (description != null ? description.trim() : null);
        final String plainDesc = (plainDescription != null ? plainDescription.trim() : null);
        if (!TextUtils.isEmpty(desc)) {
          html = desc;
        } else if (!TextUtils.isEmpty(plainDesc)) {
          html = plainDesc;
        }
      } else {
        // Any other method, including null, goes through QuotedTextFormatter, with the plain
        // description first when it has text and the description alone otherwise.
        if (!TextUtils.isEmpty(plainDescription)) {
          html = QuotedTextFormatter.format(new String[]{plainDescription, description});
        } else {
          html = QuotedTextFormatter.format(new String[]{description});
        }
      }

      // An empty result skips rendering, so the WebView and container are left as they were.
      if (!TextUtils.isEmpty(html)) {
        DescriptionPresenter.this.renderHtml(html);
      }
    }
  }
}
