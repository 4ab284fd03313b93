/*
 * Fragment base that shows either a list of titled rows or, in detail mode, one row's HTML in a
 * WebView. onCreateView binds the header, section-header and WebView widgets, takes showDetails,
 * detailID and detailHeaderImageID back from the arguments, and opens a DataBaseHelper. Subclasses
 * then fill listData and call showListOrDetails, which either feeds the list through
 * getDataRepository or renders the chosen row through showWebDetailViewFromListID. A row click
 * calls startFragmentWithDeatilID, which pushes a second instance in detail mode onto the back
 * stack. The inner WebView clients move full-screen video into a separate container and send
 * mailto, tel and web links to other apps.
 */
package de.valvirio.allergohelp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import de.valvirio.allergohelp.data.DataBaseHelper;
import de.quataro.ui.CustomListViewItemDataRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * Common base class for all aphacom list view fragments
 *
 */
public class AphacomDefaultClass extends DefaultListFragment
{
	/**
	 * Rows as key/value maps; this class reads the "title" and "content" keys. Subclasses assign
	 * it before calling showListOrDetails.
	 */
	protected List<HashMap<String, String>> listData;
	/**
	 * Holds the last fragment built by startFragmentWithDeatilID; nothing here reads it after the
	 * commit.
	 */
	protected AphacomDefaultClass detailFrag;
	protected DataBaseHelper externalDB;
	
	/**
	 * startFragmentWithDeatilID sets these three on a new fragment before committing it, and puts
	 * them into its arguments, from which a fragment that Android rebuilds takes them back.
	 * showListOrDetails reads them when that fragment's view is built.
	 */
	public int detailID;
	public int detailHeaderImageID;
	public boolean showDetails;
	
	
	/**
	 * List view section header
	 */
	protected LinearLayout listViewSectionHeader;
	protected TextView sectionHeaderTitle;
	protected TextView sectionHeaderSubTitle;
	
	/**
	 * Main header view
	 */
	// Elements
	protected Button buttonNavLeft;
	protected TextView textViewHeaderTitle;
	protected Button buttonNavRight;
	protected ImageView imageViewHeader;
	
	protected ImageButton imgBtnBack;
	protected ImageButton imgBtnForward;

    protected WebView webView;

    /**
     * Web view video container
     */
    private FrameLayout customViewContainer;
	
 
	
	/**
	 * Subclasses call this first, because it assigns every widget field they then use. Argument
	 * values overwrite the fields, and this is how a detail fragment that Android recreates gets
	 * its mode back. A new DataBaseHelper is made each time the view is built.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
       
        imgBtnBack = (ImageButton)rootView.findViewById(R.id.imgBtnBack);
        buttonNavLeft = (Button)rootView.findViewById(R.id.buttonNavLeft);
        textViewHeaderTitle = (TextView)rootView.findViewById(R.id.textViewHeaderTitle);
        buttonNavRight = (Button)rootView.findViewById(R.id.buttonNavRight);
        imageViewHeader = (ImageView)rootView.findViewById(R.id.imageViewHeader);
        imgBtnForward = (ImageButton)rootView.findViewById(R.id.imgBtnForward);
        
        listViewSectionHeader = (LinearLayout)rootView.findViewById(R.id.listViewSectionHeader);
        sectionHeaderTitle = (TextView)rootView.findViewById(R.id.sectionHeaderTitle);
        sectionHeaderSubTitle = (TextView)rootView.findViewById(R.id.sectionHeaderSubTitle);
        
        webView = (WebView)rootView.findViewById(R.id.webView);

        customViewContainer = (FrameLayout)rootView.findViewById(R.id.customViewContainer);

        // A top-level fragment has no arguments, so its fields keep their defaults: showDetails
        // false and both IDs 0.
        if (getArguments() != null) {
        	showDetails = getArguments().getBoolean("showDetails");
        	detailID = getArguments().getInt("detailID");
        	detailHeaderImageID = getArguments().getInt("detailHeaderImageID");
        }

        externalDB = new DataBaseHelper(getSherlockActivity());
    
        return rootView;
	}
	
	public void showWebDetailViewFromListID(int listID)
	{
		
		// If the asset can't be read, the IOException is only printed and the template stays
		// empty, so no placeholder matches and the WebView loads an empty page.
		String styledHTML = "";
		try {
			InputStream in = getSherlockActivity().getAssets().open("html/content.html");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder out = new StringBuilder(512);
			String line;
			// readLine strips line terminators, so the lines are joined with nothing between them.
			while ((line = reader.readLine()) != null) {
			    out.append(line);
			}
		
			reader.close();
			
			styledHTML = out.toString();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		// Element content
		styledHTML = styledHTML.replace("{{&content}}", listData.get(listID).get("content"));
		// Element title
		styledHTML = styledHTML.replace("{{title}}", listData.get(listID).get("title"));
		
		

		
		// %d takes a raw resource ID, which gives an android.resource URI into this package for
		// the video element to play.
		String videoString = "<video frameborder=\"0\" id=\"video\" autobuffer controls ><source src=\"android.resource://de.valvirio.allergohelp/%d\" type=\"video/mp4\"  /></video>";
		// Replace videos with local videos
		int currentVideoId = R.raw.film1;
		// Each replace matches only this exact iframe markup, attribute order and spacing
		// included; any other form is left as it is.
		styledHTML = styledHTML.replace("<iframe type=\"text/html\" src=\"videos/APHACOM_1.mp4\" frameborder=\"0\"></iframe>", String.format(videoString, currentVideoId));
		
		currentVideoId = R.raw.film2;
		styledHTML = styledHTML.replace("<iframe type=\"text/html\" src=\"videos/APHACOM_2.mp4\" frameborder=\"0\"></iframe>", String.format(videoString, currentVideoId));
		
		currentVideoId = R.raw.film3;
		styledHTML = styledHTML.replace("<iframe type=\"text/html\" src=\"videos/APHACOM_3.mp4\" frameborder=\"0\"></iframe>", String.format(videoString, currentVideoId));
		
		
		// New client objects are made on every call. hideCustomView calls mWebChromeClient, so
		// full-screen handling exists only after this method has run.
		mWebViewClient = new myWebViewClient();
		webView.setWebViewClient(mWebViewClient);
		
		mWebChromeClient = new myWebChromeClient();
		webView.setWebChromeClient(mWebChromeClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);

		// Enable zooming capability
		webView.getSettings().setBuiltInZoomControls(true);
	
		
	    webView.getSettings().setSaveFormData(true);
	    
		// With the asset base URL, relative links in the HTML resolve against the app's assets
		// folder.
		webView.loadDataWithBaseURL("file:///android_asset/", styledHTML, "text/html", "utf-8", null);
	    
	    webView.setVisibility(View.VISIBLE);
	    listView.setVisibility(View.GONE);
	}
	
    protected void showListOrDetails()
    {	    	  
    	  // In detail mode the index must fall inside listData, or the list is shown instead. For
    	  // example, with 4 rows and detailID 4, 4 > 4 is false, so the list branch runs.
    	  if (showDetails == true && listData.size() > detailID)
    	  {
    	    	listView.setVisibility(View.GONE);	
    	    	webView.setVisibility(View.VISIBLE);
    	    	
    	    	// A value of 0 or -1 keeps the header image the subclass has already set.
    	    	if (detailHeaderImageID > 0)
    	    		imageViewHeader.setImageResource(detailHeaderImageID);
    	    	
    	    	imgBtnBack.setVisibility(View.VISIBLE);
    	    	imgBtnBack.setOnClickListener(new View.OnClickListener() {
    	    		@Override
    	    		public void onClick(View v)
    	    		{
    	    			// Pops the transaction that startFragmentWithDeatilID pushed, which
    	    			// reveals the list fragment below.
    	    			AphacomDefaultClass.this.getFragmentManager().popBackStack();
    	    		}
    	    	});
    	    	showWebDetailViewFromListID(detailID);	
		  }
		  else
		  {
			  listView.setVisibility(View.VISIBLE);	
		    	webView.setVisibility(View.GONE);
		    	
		    	setData();
		  }
    }
	
	/**
	 * Fragment.instantiate creates the named class, and the cast needs that class to be an
	 * AphacomDefaultClass. The fields set directly serve this instance; the same values go into
	 * the arguments so they survive recreation, where onCreateView reads them back.
	 */
	public void startFragmentWithDeatilID(int detailID, int detailImageID, Context context, String fragmentClassName)
	{
		  detailFrag = (AphacomDefaultClass)AphacomDefaultClass.instantiate(context, fragmentClassName);
		  
		  detailFrag.showDetails = true;
		  detailFrag.detailID = detailID;
		  detailFrag.detailHeaderImageID = detailImageID;
		  Bundle arguments = new Bundle();
		  arguments.putBoolean("showDetails", true);
		  arguments.putInt("detailID", detailID);
		  arguments.putInt("detailHeaderImageID", detailImageID);
		  detailFrag.setArguments(arguments);

		  // Add the detail fragment on top of the content
		  // and keep it on the back stack.
		  FragmentTransaction ft = AphacomDefaultClass.this.getFragmentManager().beginTransaction();
		  
		  // add, not replace, keeps the current fragment underneath in android.R.id.content, and
		  // addToBackStack lets a pop remove the detail fragment again.
		  ft.add(android.R.id.content, detailFrag);
		  ft.addToBackStack(null);
		  ft.commit();
	  
	}


	/**
	 * Makes one row per listData entry, in list order, labelled with its "title". A null listData
	 * gives an empty repository, and every row gets false.
	 */
	@Override
	protected CustomListViewItemDataRepository getDataRepository() {
		
		CustomListViewItemDataRepository dataRepository;

		if (listData == null)
		{
			dataRepository = new CustomListViewItemDataRepository();	
		}
		else
		{
			
			dataRepository = new CustomListViewItemDataRepository();
			for (int i = 0; i < listData.size(); i++)
			{
				dataRepository.addItem(listData.get(i).get("title"), false);
			}
		}
		
			
		return dataRepository;
	}


	@Override
	protected int getMainLayout()
	{
		return R.layout.aphacom_default_list_view;
	}


	
    // Custom full screen handling
    private View mCustomView;
    /**
     * Stays null until showWebDetailViewFromListID runs.
     */
    private myWebChromeClient mWebChromeClient;
    private myWebViewClient mWebViewClient;


    /**
     * Holds the WebView's callback for the current full-screen view; onCustomViewHidden tells the
     * WebView that the view has closed.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;


    private WebChromeClient chromeClient = new WebChromeClient()
    {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            if (view instanceof FrameLayout){
                FrameLayout frame = (FrameLayout) view;
                if (frame.getFocusedChild() instanceof VideoView) {
                    VideoView video = (VideoView) frame.getFocusedChild();
                    frame.removeView(video);
                    video.start();

                    Log.d("Video", "VIDEO WILL PLAY");
                }
            }
        }
    };


    class myWebChromeClient extends WebChromeClient
    {
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;


        /**
         * The requested orientation is ignored, so both overloads take the same path.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
        {
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {

                callback.onCustomViewHidden();
                return;
            }

            // The WebView is hidden and the video view goes into customViewContainer until
            // onHideCustomView reverses both steps.
            mCustomView = view;

            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            AphacomDefaultClass.this.customViewCallback = callback;
        }



        @Override
        public View getVideoLoadingProgressView()
        {
            if (mVideoProgressView == null)
            {
                LayoutInflater.from(AphacomDefaultClass.this.getActivity());
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {

            super.onHideCustomView();

            // This guard makes a second hide do nothing, for example onStop after the back key has
            // already left full screen.
            if (mCustomView == null)
                return;

            if (mCustomView != null)
            {
                webView.setVisibility(View.VISIBLE);
                customViewContainer.setVisibility(View.GONE);

                // Hide the custom view.
                mCustomView.setVisibility(View.GONE);

                // Remove the custom view from its container.
                customViewContainer.removeView(mCustomView);
                // customViewCallback is non-null here, because it was stored together with
                // mCustomView.
                customViewCallback.onCustomViewHidden();

                // Clearing it makes inCustomView false and lets the next video go full screen.
                mCustomView = null;
            }

        }
    }



    class myWebViewClient extends WebViewClient
    {
    	
    	private static final String LOG_TAG = "myWebViewClient";
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url)
        {
            Log.d(LOG_TAG, "Should override url: " + url);

            String protocol = extractProtocolFromUrl(url);

            // Hand mail, phone and web links to an external app
            if (protocol.equals("mailto") || protocol.equals("tel") || protocol.equals("http") || protocol.equals("https"))
            {
                Log.d(LOG_TAG,  url);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(LOG_TAG, "No app for " + url);
                }

                return true;
            }
            return false;  // let the webview load any other url itself
        }


		/**
		 * Returns the text before the first colon, e.g. "mailto:a" gives "mailto"; a URL without a
		 * colon comes back whole.
		 */
		private String extractProtocolFromUrl(String url)
		{
			String[] splitUrl = url.split(":");
            String result = "";

            if (splitUrl[0] != null)
            {
                Log.d(LOG_TAG, "Extracted protocol: " + splitUrl[0]);
                result = splitUrl[0];
            }

            return result;
		}
    }

    /**
     * True while a full-screen view sits in customViewContainer.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Works only after showWebDetailViewFromListID has created mWebChromeClient. Its callers check
     * mCustomView first, and only that client sets mCustomView.
     */
    public void hideCustomView()
    {
        mWebChromeClient.onHideCustomView();
    }

    @Override
    public void onPause()
    {
        super.onPause();


        // Passes the fragment's pause and resume on to the WebView, so its page work follows the
        // fragment's lifecycle.
        webView.onPause();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        webView.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();


        // Leaves full screen when the fragment stops, so the video view is taken out of
        // customViewContainer and the WebView is visible again on return.
        if (inCustomView()) {
            hideCustomView();
        }

    }

    /**
     * This is not a framework override; ActivityMain forwards key events to it. Back first
     * leaves full-screen video, then steps back in the WebView history. Returning false leaves the
     * key to the caller.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (mCustomView != null)
            {
                hideCustomView();
                return true;
            }
            else if (mCustomView == null && webView.canGoBack())
            {
                webView.goBack();
                return true;
            }
        }

        return false;

    }
}
