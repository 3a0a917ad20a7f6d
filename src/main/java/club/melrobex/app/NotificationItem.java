package club.melrobex.app;

/**
 * One notification as the server lists it. Read and expanded are the only mutable parts: the
 * adapter toggles them on tap and the activity marks every item read.
 */
public class NotificationItem {

    private final String id;
    private final String type;
    private final String title;
    private final String body;
    private final String icon;
    private final String createdAt;
    private final String actionUrl;
    private final String url;
    /**
     * Set at construction from the server's value and changed afterwards only through setRead.
     */
    private boolean read;
    /** Local view state only; never sent to the server. */
    private boolean expanded;

    /**
     * read comes between icon and createdAt. The other eight parameters are all Strings, so
     * swapped arguments still compile.
     */
    public NotificationItem(String id, String type, String title, String body, String icon,
                            boolean read, String createdAt, String actionUrl, String url) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.body = body;
        this.icon = icon;
        this.read = read;
        this.createdAt = createdAt;
        this.actionUrl = actionUrl;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getIcon() {
        return icon;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUrl() {
        return url;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
