/*
 * Renders one knowledge item in a WebView from the knowledge.html template, filled through jtpl,
 * and starts ActivityVideoPlayer when the page sends a custom command. onCreateView looks the item
 * up by its "uid" argument before calling loadContent, and generatePage reads that item to fill
 * the title, the body and any video blocks.
 */
package de.valvirio.allergohelp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.valvirio.allergohelp.data.InternalStorage;
import de.valvirio.allergohelp.data.model.KnowledgeItem;
import de.quataro.ui.CustomWebviewFragment;

import net.sf.jtpl.Template;

import org.json.JSONException;

public class FragmentKnowledgeDetails extends CustomWebviewFragment
{
    private KnowledgeItem item;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        textViewHeaderTitle.setText("Wissen");
        imageViewHeader.setVisibility(View.GONE);

        // Without arguments, item stays null and no content is loaded.
        if (getArguments() != null) {
            Log.d(FragmentKnowledgeDetails.class.getName(), "Load mydoc item with id " + getArguments().getInt("uid"));
            item = InternalStorage.getKnowledgeItem(getArguments().getInt("uid"));
            loadContent("knowledge.html");
        }

        return rootView;
    }

    @Override
    protected String generatePage(String content) throws JSONException, IllegalArgumentException
    {
        // content is the template text. "page" is the root block, and its sub-blocks must be
        // parsed before it so that their output ends up inside it.
        Template tpl = new Template(content);

        tpl.assign("title", item.title);
        tpl.assign("body", item.body);

        addAdditionalContent(tpl, item.uid);

        tpl.parse("page");

        return tpl.out();
    }

    // Knowledge items 8 and 11 get video blocks in their page
    private void addAdditionalContent(Template tpl, int uid) {
        // "video" is assigned just before each block is parsed, so video1 gets film1 and video2
        // gets film2. Any other uid adds no video block.
        if (uid == 8) {
            tpl.assign("video", "film1");
            tpl.parse("page.video1");
            tpl.assign("video", "film2");
            tpl.parse("page.video2");
        } else if (uid == 11) {
            tpl.assign("video", "film1");
            tpl.parse("page.video3");
        }
    }

    @Override
    public void executeCustomCommand(String commandType, String commandName, String[] parameters)
    {
        Log.d(FragmentKnowledgeDetails.class.getName(), "Execute command: " + commandName + " (type: " + commandType + ")");

        // Only the third parameter is used. The type and name are just logged, so every command
        // starts the player, and fewer than three parameters throws an
        // ArrayIndexOutOfBoundsException.
        Log.d(FragmentKnowledgeDetails.class.getName(), "Video resource name: " + parameters[2]);
        startVideoPlayer(parameters[2]);
    }

    private void startVideoPlayer(String videoResourceName) {
        Log.d(FragmentKnowledgeDetails.class.getName(), "Starting video player activity...");
        Intent startActivityIntent = new Intent(getSherlockActivity(), ActivityVideoPlayer.class);
        // The resource name is passed in the "video" extra.
        startActivityIntent.putExtra("video", videoResourceName);
        startActivity(startActivityIntent);
    }

    @Override
    protected int getMainLayout() {
        return R.layout.webview_default;
    }

    @Override
    protected int getWebview() {
        return R.id.webView;
    }
}
