/*
 * Binds a list of ChannelInfo to station rows for a list view, reusing recycled rows through a
 * ViewHolder. getView writes each row's position into the tags of its play and favorite toggles.
 * selectChannel and setLike read that tag back to find the ChannelInfo the user tapped. The
 * adapter remembers one selected channel, so that at most one row shows as playing through
 * selectChannel. Every change calls notifyDataSetChanged so that the visible rows rebind.
 */
package org.bratebex.multiradio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class ChannelListAdapter extends BaseAdapter {


    private ArrayList<ChannelInfo> channelList;
    private LayoutInflater layoutInflater;
    private Context context;

    /**
     * The channel last picked through selectChannel. It is null until the first pick, and
     * updateChannel does nothing while it is null.
     */
    private ChannelInfo channelInfo;

    public ChannelListAdapter(Context aContext, ArrayList<ChannelInfo> listData) {

        setContext(aContext);
        setLayoutInflater(LayoutInflater.from(aContext));
        setChannelList(listData);
    }

    public ArrayList<ChannelInfo> getChannelList(){
        return channelList;
    }

    @Override
    public int getCount() {
        return channelList.size();
    }

    @Override
    public Object getItem(int position) {
        return channelList.get(position);
    }

    /**
     * The id is the position, so ids follow list order and not the channel.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public ChannelInfo getSelectedChannel(){
        return channelInfo;
    }
    /**
     * Reads the row index from the toggle's tag, which getView set. For example, tag 3 becomes "3"
     * and then index 3. The previous selection is unchecked first, so picking a new row clears the
     * old one. If the tag was never set, "null" reaches parseInt and it throws
     * NumberFormatException.
     */
    public void selectChannel(ToggleButton selChannel) {

        if(channelInfo!=null){
            channelInfo.setChecked(false);
        }
        channelInfo = channelList.get(Integer.parseInt(selChannel.getTag()+""));
        channelInfo.setChecked(selChannel.isChecked());
        this.notifyDataSetChanged();
    }

    /**
     * Pushes the playing state onto the current selection only. It does nothing when no channel
     * has been selected.
     */
    public void updateChannel(boolean isPlaying) {

        if(channelInfo!=null){
            channelInfo.setChecked(isPlaying);
            this.notifyDataSetChanged();
        }

    }

    /**
     * Uses the same tag-to-index lookup as selectChannel, but it changes the liked flag of that
     * row's channel without touching the selection.
     */
    public void setLike(ToggleButton like){
        channelList.get(Integer.parseInt(like.getTag()+"")).setLiked(like.isChecked());
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        ChannelInfo curChannel=channelList.get(position);

        // Inflates a row only when there is no view to reuse, and caches its child views in a
        // holder stored as the row's tag. Recycled rows take the holder back with getTag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.station_row, null);

            holder=new ViewHolder();
            holder.channel_name = (TextView) convertView.findViewById(R.id.channel_name);
            holder.channel_genre = (TextView) convertView.findViewById(R.id.channel_genre);
            holder.channel_dialect = (TextView) convertView.findViewById(R.id.channel_dialect);

            holder.channel_pauseplay = (ToggleButton) convertView.findViewById(R.id.channel_pauseplay);
            holder.channel_iffavorite = (ToggleButton) convertView.findViewById(R.id.channel_iffavorite);
            holder.channel_live = (ToggleButton) convertView.findViewById(R.id.channel_live);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.channel_name.setText(curChannel.getChannelName());
        holder.channel_genre.setText(curChannel.getGenre());
        holder.channel_dialect.setText(curChannel.getDialect());

        holder.channel_pauseplay.setChecked(curChannel.isChecked());
        holder.channel_iffavorite.setChecked(curChannel.isLiked());
        holder.channel_live.setChecked(curChannel.isLive());

        // The bullet separating dialect and genre shows only when both are non-empty. The getters
        // map null and "null" to "", so they can be tested here directly.
        if(!curChannel.getDialect().isEmpty() && !curChannel.getGenre().isEmpty())
        {
            convertView.findViewById(R.id.channel_bullet).setVisibility(View.VISIBLE);
        }else
        {
            convertView.findViewById(R.id.channel_bullet).setVisibility(View.INVISIBLE);
        }
        // The tags are rewritten on every bind because a recycled row may still hold another
        // position. The live toggle gets no tag.
        convertView.findViewById(R.id.channel_pauseplay).setTag(position);
        convertView.findViewById(R.id.channel_iffavorite).setTag(position);

        return convertView;
    }


    /**
     * Caches a row's child views so rebinding skips the findViewById lookups. Only the bullet is
     * still looked up on each bind.
     */
    static class ViewHolder
    {
        TextView channel_name;
        TextView channel_genre;
        TextView channel_dialect;

        ToggleButton channel_pauseplay;
        ToggleButton channel_iffavorite;
        ToggleButton channel_live;

    }

    /**
     * Returns the same list as getChannelList.
     */
    public ArrayList<ChannelInfo> getContactList() {
        return channelList;
    }

    public void setChannelList(ArrayList<ChannelInfo> channelList) {
        this.channelList = channelList;
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    public void setLayoutInflater(LayoutInflater layoutInflater) {
        this.layoutInflater = layoutInflater;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
