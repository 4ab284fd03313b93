/*
 * Shows an HTML template from the app's assets in a WebView and routes the page's links and form
 * posts back to Java. onCreateView reads the file name, title and tab group from the hosting
 * activity's intent extras, sets up the WebView and loads the page, then binds the header
 * controls. Loading reads html/<filename> from assets, renders its "page" block through a jtpl
 * Template, and loads the result with the html asset folder as base URL. ContentViewClient turns
 * "intern:" links into executeCustomCommand calls and hands mail, phone and web links to other
 * apps, while JavaScriptInterface copies posted form values into formData.
 */
package de.quataro.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.valvirio.allergohelp.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import net.sf.jtpl.Template;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply getMainLayout and getWebview. That layout must contain the WebView and every
 * header view id that initSubviews looks up, because each found view is used directly.
 */
public abstract class CustomWebviewFragment extends CustomFragment {

    protected static final String LOG_TAG = "CustomWebviewFragment";
    /**
     * BASE_URL and RELATIVE_TEMPLATES_PATH point to the same asset folder. The first is a WebView
     * URL, so relative links and resources in a page resolve there. The second is an AssetManager
     * path used to read the template.
     */
    protected static final String BASE_URL = "file:///android_asset/html/";
    protected static final String RELATIVE_TEMPLATES_PATH = "html/";
    /**
     * Filled from the intent extras "TabGroup", "Filename" and "Title" in initIntentVars. All
     * three stay null when the intent has no extras.
     */
    protected String tabGroup;
    protected String htmlFilename;
    protected String htmlTitle;
    protected Button buttonNavLeft;
    protected Button buttonNavRight;
    protected ImageButton imgBtnBack;
    protected ImageButton imgBtnForward;
    protected LinearLayout listViewSectionHeader;
    protected TextView sectionHeaderTitle;
    protected TextView sectionHeaderSubTitle;
    protected TextView textViewHeaderTitle;
    protected ImageView imageViewHeader;
    private WebView contentView;
    /**
     * Maps field name to value and is filled by JavaScriptInterface.formData. It is created fresh
     * in initContentView each time the view is built, and a repeated field name overwrites the
     * earlier value.
     */
    protected Hashtable<String, String> formData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getMainLayout(), container, false);

        Log.d(CustomWebviewFragment.class.getName(), "Create activity");

        // Set background color
        view.setBackgroundColor(Color.WHITE);

        // Order matters here. The extras must be read first because initContentView ends by
        // loading htmlFilename; if it were still null, nothing would be shown.
        initIntentVars();
        initContentView(view);
        initSubviews(view);

        return view;
    }

    /**
     * Binds the header controls. The right and left nav buttons, the forward button and the
     * section header start hidden; the back button, header title and header image keep their
     * layout visibility.
     */
    private void initSubviews(View view) {
        // Get the GUI elements from the layout
        imgBtnBack = (ImageButton) view.findViewById(R.id.imgBtnBack);
        buttonNavLeft = (Button) view.findViewById(R.id.buttonNavLeft);
        textViewHeaderTitle = (TextView) view.findViewById(R.id.textViewHeaderTitle);
        buttonNavRight = (Button) view.findViewById(R.id.buttonNavRight);
        imageViewHeader = (ImageView) view.findViewById(R.id.imageViewHeader);
        imgBtnForward = (ImageButton) view.findViewById(R.id.imgBtnForward);
        listViewSectionHeader = (LinearLayout) view.findViewById(R.id.listViewSectionHeader);
        sectionHeaderTitle = (TextView) view.findViewById(R.id.sectionHeaderTitle);
        sectionHeaderSubTitle = (TextView) view.findViewById(R.id.sectionHeaderSubTitle);

        // Set visibility
        buttonNavRight.setVisibility(View.GONE);
        buttonNavLeft.setVisibility(View.GONE);
        imgBtnForward.setVisibility(View.GONE);
        listViewSectionHeader.setVisibility(View.GONE);

        // Set event listeners
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back removes the top back-stack entry, which returns to the previous screen.
                getFragmentManager().popBackStack();
            }
        });
    }

    public void resume() {
        // Calls this fragment's onResume directly, so outside code can rerun its resume logic
        // without a lifecycle change.
        this.onResume();
    }

    private void initIntentVars() {
        // getSherlockActivity() is the hosting activity, so these extras come from the intent that
        // started it, not from fragment arguments.
        Bundle params = getSherlockActivity().getIntent().getExtras();
        if (params != null) {
            htmlFilename = params.getString("Filename");
            htmlTitle = params.getString("Title");
            tabGroup = params.getString("TabGroup");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initContentView(View view) {
        // Sets the view which will be used to show content
        contentView = (WebView) view.findViewById(getWebview());
        contentView.requestFocus(View.FOCUS_DOWN);
        // Requests focus on each press and release when the WebView lacks it, so fields in the
        // page can take keyboard input. Returning false leaves the touch to the WebView's own
        // handling.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        // JavaScript has to be on for page scripts and the WebviewInterface bridge. DOM storage
        // and databases are enabled, app cache and geolocation are off, and scripts can't open
        // windows by themselves.
        contentView.getSettings().setJavaScriptEnabled(true);
        contentView.getSettings().setAppCacheEnabled(false);
        contentView.getSettings().setDatabaseEnabled(true);
        contentView.getSettings().setGeolocationEnabled(false);
        contentView.getSettings().setDomStorageEnabled(true);
        contentView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        contentView.setFocusableInTouchMode(true);
        contentView.setHapticFeedbackEnabled(true);
        // Page scripts reach the bridge as window.WebviewInterface. The object comes from
        // getJavaScriptInterface, which a subclass can replace.
        contentView.addJavascriptInterface(getJavaScriptInterface(), "WebviewInterface");
        ContentViewClient contentViewClient = new ContentViewClient();
        // Without setActivity the client would still swallow intern: links but forward no
        // commands.
        contentViewClient.setActivity(this);
        contentView.setWebViewClient(contentViewClient);
        contentView.setWebChromeClient(new WebChromeClient());
        contentView.setBackgroundColor(Color.TRANSPARENT);
        contentView.setBackgroundColor(Color.WHITE);
        contentView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // formData is created before loadContent, so it already exists when the page is able to
        // post a form.
        formData = new Hashtable<String, String>();
        loadContent();
    }

    protected void loadContent() {
        loadContent(htmlFilename);
    }

    /**
     * Does nothing for a null or empty name, which leaves the WebView blank. A missing asset gives
     * an empty string, and that still goes through generatePage.
     */
    protected void loadContent(String filename) {
        if (filename != null && !filename.equals("")) {
            Log.d(CustomWebviewFragment.class.getName(), "Read template file: " + htmlFilename);
            // Example: "info.html" gives the asset path html/info.html.
            String templatePath = RELATIVE_TEMPLATES_PATH + filename;

            String content = readTemplateFile(getSherlockActivity(), templatePath);
            try {
                contentView.loadDataWithBaseURL(BASE_URL, generatePage(content), "text/html", "utf-8", null);
            } catch (JSONException e) {
                Log.e(CustomWebviewFragment.class.getName(), "JSONException while generating page: " + e.getMessage());
                showAlert(getSherlockActivity(), "Fehler!", "Fehler bei der Verarbeitung der Daten!");
            } catch (IllegalArgumentException e) {
                Log.e(CustomWebviewFragment.class.getName(), "IllegalArgumentException while generating page: " + e.getMessage());
            } catch (Exception e) {
                Log.e(CustomWebviewFragment.class.getName(), "Unknown exception while generating page: " + e.getMessage());
            }
        }
    }

    // Activity specific methods

    /**
     * Returns the layout resource to display inside a custom webview fragment.
     *
     * @return Application's main layout resource id
     */
    protected abstract int getMainLayout();

    /**
     * Generates the java script interface object to interact with web app. Override in activities which support JS.
     */
    protected Object getJavaScriptInterface() {
        // Builds a new bridge bound to the hosting activity. initContentView calls this once per
        // view creation.
        return new JavaScriptInterface(getSherlockActivity());
    }

    /**
     * Returns the id of the webview inside the application's main layout
     */
    protected abstract int getWebview();

    /**
     * Returns string array of all form fields to be passed via java script to view controller.
     */
    protected String[] getFormFields() {
        // Returning null means no fields are collected, so JavaScriptInterface.formData only logs.
        return null;
    }

    /**
     * Called for "intern:" links in the web content. Override in subclass to handle commands.
     */
    public void executeCustomCommand(String commandType, String commandName, String[] parameters) {
        // The default only logs. Example: the link intern:menu/open/3 arrives with type "menu",
        // name "open" and parameters [menu, open, 3].
        Log.d(CustomWebviewFragment.class.getName(), "Execute command: " + commandName + " (type: " + commandType + ")");
    }

    // Generator methods

    /**
     * Generates an output filled with given template data.
     *
     * @param content Content of template html file
     * @return New page filled with template data
     * @throws JSONException            If parsing JSON fails
     * @throws IllegalArgumentException
     */
    protected String generatePage(String content) throws JSONException, IllegalArgumentException {
        Log.d(CustomWebviewFragment.class.getName(), "Rendering template");
        // Only the block named page is parsed and emitted, so template text outside that block
        // doesn't reach the output. JSONException isn't thrown here, but loadContent turns one
        // thrown by an override into the error alert.
        Template tpl = new Template(content);

        // execute block nested in 'page' block
        tpl.parse("page");

        return tpl.out();
    }

    // Utils

    protected static String readTemplateFile(Context context, String file) {
        // The path is relative to the assets root, e.g. html/info.html. Returns the whole file as
        // text, or "" after logging when it can't be opened or read.
        Log.d(CustomWebviewFragment.class.getName(), "Trying to read template file: " + file);
        try {
            // Open file for reading
            AssetManager man = context.getAssets();
            InputStream fis = man.open(file);
            // No charset is passed, so the bytes are decoded with the platform default charset.
            InputStreamReader isr = new InputStreamReader(fis);

            // Reads until the end: one read may return fewer chars than asked, and a UTF-8 file
            // has fewer chars than bytes.
            StringBuilder content = new StringBuilder();
            char[] inputBuffer = new char[1024];
            int length;
            // read returns -1 only at end of stream, and each call may fill less than the buffer,
            // so only the first length chars are appended.
            while ((length = isr.read(inputBuffer)) != -1) {
                content.append(inputBuffer, 0, length);
            }
            String s = content.toString();

            // Release bytes
            isr.close();
            fis.close();

            return s;
        } catch (FileNotFoundException e) {
            Log.e(CustomWebviewFragment.class.getName(), "FileNoteFound Exception while reading template file: " + e.getMessage());
        } catch (IOException e) {
            Log.e(CustomWebviewFragment.class.getName(), "IOException while reading template file: " + e.getMessage());
        }

        Log.w(CustomWebviewFragment.class.getName(), "Template content is empty");
        return "";
    }

    /**
     * The dialog is not cancelable, so back presses and outside taps don't close it; only OK does.
     */
    protected void showAlert(Context context, String title, String message) {
        Log.d(CustomWebviewFragment.class.getName(), "Show alert dialog");
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(false);
        alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    // Inner classes

    private class ContentViewClient extends WebViewClient {

        /**
         * Fragment that receives intern: commands; it stays null until setActivity is called.
         */
        private CustomWebviewFragment activity;

        /**
         * Returning true keeps the WebView from loading the URL itself. Each branch that forwards
         * a command or starts an intent returns true.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            Log.d(ContentViewClient.class.getName(), "Should override url: " +  url);

            boolean overridden = false;
            // The protocol is the text before the first colon, so "tel:123" gives "tel". A URL
            // with no colon gives the whole URL back.
            String protocol = extractProtocolFromUrl(url);
            if (protocol.equals("intern")) {
                // Grab command name(s) from url
                String command = extractCommandFromUrl(url);
                String commandType = extractCommandTypeFromUrl(url);
                String commandName = extractCommandNameFromUrl(url);
                String[] parameters = extractCommandParametersFromUrl(url);

                Log.d(ContentViewClient.class.getName(), "Forward command: " +  command);

                // Execute command
                if (activity != null) {
                    activity.executeCustomCommand(commandType, commandName, parameters);
                }

                overridden = true;
            } else if (protocol.equals("mailto") || protocol.equals("tel") || protocol.equals("http") || protocol.equals("https")) {
                Log.d("CustomWebviewFragment", url);
                // These links open in an external app through ACTION_VIEW. If no app can handle
                // one, it is only logged, and it is still not loaded in the WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(CustomWebviewFragment.class.getName(), "No app for " + url);
                }

                overridden = true;
            } else {
                // Relative links are resolved against the asset base; open them as web links
                url = url.replace("file:///android_asset/html/", "http://");
                Log.d("CustomWebviewFragment", url);

                Intent intent = null;
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(CustomWebviewFragment.class.getName(), "No app for " + url);
                    }

                    overridden = true;
                } else {
                    overridden = false;
                }
            }

            return overridden;
        }

        public void setActivity(CustomWebviewFragment activity) {
            this.activity = activity;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d(ContentViewClient.class.getName(), "Start loading resource:" +  url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(ContentViewClient.class.getName(), "Page has started loading:" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(ContentViewClient.class.getName(), "Page has finished loading:" + url);
        }

        // Private methods

        private String extractProtocolFromUrl(String url) {
            String protocol = "";

            String[] components = url.split(":");
            if (components[0] != null) {
                Log.d(ContentViewClient.class.getName(), "Extracted protocol: " + components[0]);
                protocol = components[0];
            }

            return protocol;
        }

        private String extractCommandFromUrl(String url) {
            String command = "";

            // Takes the text between the first and second colon, removes every "?" and trims it,
            // so "intern:?nav/back" gives "nav/back".
            String[] components = url.split(":");
            if (components[1] != null) {
                command = components[1].replace("?", "");
                command = command.trim();
            }

            return command;
        }

        private String extractCommandTypeFromUrl(String url) {
            String commandType = "";

            // The type is the first "/" segment, so "nav/back" gives "nav". An empty command still
            // splits into one empty segment and gives "".
            String[] components = extractCommandFromUrl(url).split("/");
            if (components.length > 0 && components[0] != null) {
                Log.d(ContentViewClient.class.getName(), "Extracted command type: " + components[0]);
                commandType = components[0];
                commandType = commandType.trim();
            }

            return commandType;
        }

        private String extractCommandNameFromUrl(String url) {
            String commandName = "";

            // The name is the second segment; with only one segment the result stays "".
            String[] components = extractCommandFromUrl(url).split("/");
            if (components.length > 1 && components[1] != null) {
                Log.d(ContentViewClient.class.getName(), "Extracted command name: " + components[1]);
                commandName = components[1];
                commandName = commandName.trim();
            }

            return commandName;
        }

        private String[] extractCommandParametersFromUrl(String url) {
            String[] components = null;

            components = extractCommandFromUrl(url).split("/");
            // The array keeps every segment, type and name included, so the real parameters start
            // at index 2. With two or fewer segments the method returns null.
            if (components == null || components.length <= 2) {
                components = null;
            } else {
                Log.d(ContentViewClient.class.getName(), "Extracted command parameters count: " + components.length);
            }

            return components;
        }

        private String extractFilenameFromUrl(String url) {
            String filename = "";

            String[] components = url.split(":");
            if (components[1] != null) {
                Log.d(ContentViewClient.class.getName(), "Extracted filename: " + components[1]);
                filename = components[1];
            }

            return filename;
        }
    }

    // Embedded classes
    protected class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Will be called when a form is submitted in web app
         *
         * @param values JSON string of all known form fields
         */
        public void formData(String values) {
            Log.d(ContentViewClient.class.getName(), "Parsing object from javascript");
            String [] formFields = getFormFields();
            if (formFields != null) {
                Log.d(ContentViewClient.class.getName(), "Get fields values: " + Integer.toString(formFields.length));
                try {
                    // Only the fields named by getFormFields are copied, and other keys in the
                    // JSON are ignored. getString throws when a field is missing, which ends the
                    // loop: fields before it stay stored and later ones are skipped. Example:
                    // fields [name, mail] with {"name":"A"} store name=A and then log an error.
                    JSONObject json = new JSONObject(values);

                    for (int i = 0; i < formFields.length; i++) {
                        String field = formFields[i];
                        formData.put(field, json.getString(field));
                        Log.d(ContentViewClient.class.getName(), "Field (" + field + "): " + json.getString(field));
                    }
                } catch (JSONException e) {
                    Log.e(ContentViewClient.class.getName(), "Error fetching fields from html form: " + e.getMessage());
                }
            } else {
                Log.d(ContentViewClient.class.getName(), "No form fields given");
            }
        }
    }

}
