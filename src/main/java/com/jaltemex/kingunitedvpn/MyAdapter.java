/*
 * List adapter that renders Country entries as rows with a flag image, the country name and a
 * server-count label. Recycled row views are reused through a ViewHolder stored in the view tag.
 */
package com.jaltemex.kingunitedvpn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.haipq.android.flagkit.FlagImageView;
import com.jaltemex.common.Country;

import java.util.List;
import java.util.Locale;

public class MyAdapter extends ArrayAdapter<Country> {
  List<Country> newList = null;
  LayoutInflater inflater;
  Context myContext;

  public MyAdapter(Context context, int resourceId, List<Country> arrayList) {
    super(context, resourceId, arrayList);
    myContext = context;
    newList = arrayList;
    inflater = LayoutInflater.from(context);

  }

  /**
   * Caches the three child views, so findViewById runs only when a row is first inflated.
   */
  private class ViewHolder {
    TextView tvSname,tvtext_id;
    FlagImageView flagImageView;

  }

  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder = null;
    if (convertView == null) {
      viewHolder = new ViewHolder();

      convertView = inflater.inflate(R.layout.list_item, null);
      viewHolder.tvSname = convertView
              .findViewById(R.id.tvtext_item);
      viewHolder.flagImageView = convertView.findViewById(R.id.flagView);
      viewHolder.tvtext_id = convertView
              .findViewById(R.id.tvtext_id);

      convertView.setTag(viewHolder);

    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }


      // The drawable is looked up by name in the app package, so code "US" maps to flag_us;
      // Locale.ROOT keeps the lowercasing independent of the device language.
      String flagName = "flag_"+newList.get(position).getCode_country().toLowerCase(Locale.ROOT);
    viewHolder.flagImageView.setImageResource(myContext.getResources().getIdentifier(flagName, "drawable", "com.jaltemex.kingunitedvpn"));
    viewHolder.tvSname.setText(newList.get(position).getName_country());
    // The count arrives as a string; a non-numeric value makes parseInt throw
    // NumberFormatException.
    int count = Integer.parseInt(newList.get(position).getServer_count());
    // Zero leaves the label blank, while 3 shows "(Server 3)" followed by two spaces.
    if (count == 0){
      viewHolder.tvtext_id.setText("");
    } else {
      viewHolder.tvtext_id.setText("(Server "+ count + ")" + "  ");
    }

      System.out.println("List view show in main activity ");

    return convertView;
  }

  /**
   * Character.toChars yields a surrogate pair for code points above U+FFFF, so the result holds
   * one or two chars.
   */
  public String getEmojiByUnicode(int unicode){
    return new String(Character.toChars(unicode));
  }

}
