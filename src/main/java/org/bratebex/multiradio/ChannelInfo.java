/*
 * Holds one station's data: name, genre, dialect, extension number, live flag, info text,
 * background URL, radio mount and content id. It also holds two UI flags, checked and liked, which
 * the list adapter sets and reads. The constructor passes every argument through its setter. The
 * genre and dialect getters turn null, or the text "null" in any casing, into an empty string.
 */
package org.bratebex.multiradio;

public class ChannelInfo {

    private String genre, dialect;
    private String channelName;
    private int extNo;

    /**
     * The constructor does not set this, so it starts false. ChannelListAdapter sets it from the
     * play toggle or the playing state.
     */
    private boolean checked;
    /**
     * Also starts false. It changes only through setLiked, which the adapter calls from the
     * favorite toggle.
     */
    private boolean liked;
    private int index;
    private boolean live;
    private String backgroundURL,info;

    private String radioMount;
    private int contentID;

    public ChannelInfo(int index, String channelName, String genre, String dialect, int extNo, boolean live, String info, String backgroundURL, String radioMount, int contentID)
    {
        setIndex(index);
        setChannelName(channelName);
        setGenre(genre);
        setDialect(dialect);
        setExtNo(extNo);
        setLive(live);
        setInfo(info);
        setBackgroundURL(backgroundURL);
        setRadioMount(radioMount);
        setContentID(contentID);
    }
    /**
     * Returns "" for null and for "null", "NULL" and so on, so callers can test isEmpty() without
     * a null check. The stored field itself is never changed.
     */
    public String getGenre() {
        return genre != null && !genre.equalsIgnoreCase("null")? genre : "";
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * Same rule as getGenre. For example, a dialect of "Null" is returned as "".
     */
    public String getDialect() {
        return dialect != null && !dialect.equalsIgnoreCase("null")? dialect : "";
    }

    public void setDialect(String dialect) {
        this.dialect = dialect;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public int getExtNo() {
        return extNo;
    }

    public void setExtNo(int extNo) {
        this.extNo = extNo;
    }

    public void setChecked(boolean checked){
        this.checked=checked;
    }

    public boolean isChecked(){
        return checked;
    }
    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public String getBackgroundURL() {
        return backgroundURL;
    }

    public void setBackgroundURL(String backURL) {
        this.backgroundURL = backURL;
    }


    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }


    public String getRadioMount() {
        return radioMount;
    }

    public void setRadioMount(String radioMount) {
        this.radioMount = radioMount;
    }

    public int getContentID() {
        return contentID;
    }

    public void setContentID(int contentID) {
        this.contentID = contentID;
    }
}
