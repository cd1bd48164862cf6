/*
 * Shows parallel arrays of background drawable names and display aliases in a list, previewing the
 * chosen background behind the poem text. The first checked row comes from the name passed in. The
 * OK handler reads the list's checked position and returns the matching name and alias. Any other
 * click, including back, finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.AssetHelper;
import com.kk.poem.util.FontUtils;

import java.util.Arrays;

/**
 * Picks the reading background. The current one comes in pick_background_param_result_name, the
 * poem to preview in pick_background_param_poem_mingcheng/_author/_content (a sample poem when
 * none is given). A tap previews a background; OK returns its drawable name and the name shown for
 * it in pick_background_param_result_name and pick_background_param_result_alias.
 */
public class PickBackgroundActivity extends BaseActivity implements View.OnClickListener {

    /** The drawable name of the default background, which pages show as their plain colour. */
    public static final String DEFAULT_BACKGROUND = "pick_background_default";

    /**
     * Drawable names from pick_background_names. Index i pairs with aliases[i]; the list shows
     * only the aliases.
     */
    private String[] names;

    private String[] aliases;

    private ListView listView;

    /**
     * The view whose background changes with each preview; the poem text sits in front of it.
     */
    private View previewLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_background);
        names = getResources().getStringArray(R.array.pick_background_names);
        aliases = getResources().getStringArray(R.array.pick_background_aliases);

        findViewById(R.id.image_back).setOnClickListener(this);
        findViewById(R.id.pick_background_ok).setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.title_only_bar_name);
        titleText.setText(R.string.label_setting_pick_background_button_id);

        Intent intent = getIntent();
        String title = intent.getStringExtra("pick_background_param_poem_mingcheng");
        TextView nameText = (TextView) findViewById(R.id.pick_background_mingcheng);
        TextView authorText = (TextView) findViewById(R.id.pick_background_author);
        TextView contentText = (TextView) findViewById(R.id.pick_background_content);
        // Without a title, the preview shows the sample poem and leaves the author as the layout
        // has it. The author and content extras are read only when a title is present.
        if (TextUtils.isEmpty(title)) {
            nameText.setText(R.string.font_select_preview_mingcheng);
            contentText.setText(R.string.font_select_preview_content);
        } else {
            nameText.setText(title);
            authorText.setText(intent.getStringExtra("pick_background_param_poem_author"));
            contentText.setText(intent.getStringExtra("pick_background_param_poem_content"));
        }
        FontUtils.applyFont(this, titleText, nameText, authorText, contentText);
        previewLayout = findViewById(R.id.pick_background_preview);

        listView = (ListView) findViewById(R.id.list_content);
        // The rows come from aliases, so a row position indexes names and aliases alike.
        listView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, aliases));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                preview(position);
            }
        });
        // An unknown current name selects the default.
        int current = Math.max(0, Arrays.asList(names).indexOf(
                intent.getStringExtra("pick_background_param_result_name")));
        // Checking the row and calling preview go together, because setItemChecked does not fire
        // the item click listener. For example, a passed name found at index 2 checks row 2 and
        // previews names[2].
        listView.setItemChecked(current, true);
        preview(current);
    }

    private void preview(int position) {
        // The default entry is drawn as the main_bg_color colour instead of being looked up as a
        // drawable.
        if (DEFAULT_BACKGROUND.equals(names[position])) {
            previewLayout.setBackgroundColor(getResources().getColor(R.color.main_bg_color));
        } else {
            // Every other entry's drawable name is turned into a resource id by AssetHelper.
            previewLayout.setBackgroundResource(
                    new AssetHelper(getResources(), this).getDrawableId(names[position]));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pick_background_ok) {
            // The result is the name and alias at the checked row's index.
            int position = listView.getCheckedItemPosition();
            Intent data = new Intent();
            data.putExtra("pick_background_param_result_name", names[position]);
            data.putExtra("pick_background_param_result_alias", aliases[position]);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
