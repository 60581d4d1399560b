/*
 * Lists user names, marking each one as a reader or a writer. The writer list is not passed in:
 * getView reads it each time from the "users" entry in the "MyPreferences" shared preferences, as
 * a JSON list of strings parsed with Gson. A view is inflated once per position and reused through
 * its ViewHolder.
 */
package de.pelvalia.roster;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class UserListAdapter extends BaseAdapter {

    Context context;

    /**
     * Elements are cast to String in getView, so the list must hold only strings.
     */
    private final ArrayList items;
    private final String currentUser;

    private static class ViewHolder {
        TextView nameView;
        TextView statusView;
        ImageView iconView;
    }



    public UserListAdapter(Context context, ArrayList items, String user) {
        this.context = context;
        this.items = items;
        this.currentUser = user;


    }

    @Override
    public int getViewTypeCount() {
        // Each position is its own view type, so a recycled view only ever comes back to the
        // position it was built for; an empty list still has the one type a list view needs.
        return Math.max(1, getCount());
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the position itself rather than the list element; callers must read the list to get
     * the name.
     */
    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null){
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.user_list_item, viewGroup, false);
            holder.nameView = convertView.findViewById(R.id.username);
            holder.statusView = convertView.findViewById(R.id.status);
            holder.iconView = convertView.findViewById(R.id.roleIcon);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        String name = (String) items.get(position);

       
        holder.nameView.setText(name);
        // Each row starts as a reader and is switched to writer only if a stored entry matches.
        holder.statusView.setText(R.string.lbl_share_reader);
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
       
        ArrayList<String> users = new ArrayList<String>();
        // Without a "users" key, every row stays a reader.
        if (sharedPreferences.contains("users")) {
            Gson gson = new Gson();
            users = gson.fromJson(sharedPreferences.getString("users", ""), new TypeToken<ArrayList<String>>() {
            }.getType());
            // Several entries with the same name just set writer again. An entry without the
            // separator splits to the whole string.
            for (String user : users) {
                // stored entries have the form "<name>-__-<suffix>"
                String us = user.split("-__-")[0];
                
                if (((String)items.get(position)).equals(us)) {
                    holder.statusView.setText(R.string.lbl_underscore_writer);
                }
            }
        }

        return convertView;
    }
}
