/*
 * Binds a caller-owned list of NotificationItem objects to RecyclerView rows that show an icon, a
 * title in bold or normal weight, the body, a relative time and an open button. Tapping a row
 * flips its expanded state, marks it read on the first tap and rebinds it. The owner receives
 * mark-read and open-URL events through the one OnItemClickListener. The adapter holds the list by
 * reference, so the owner changes it directly and then calls the notify methods. formatTime turns
 * an ISO 8601 timestamp into a short Russian label with the help of the two plural helpers.
 */
package club.melrobex.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    /**
     * onDelete is never called by the adapter; the owner's swipe handler raises it through
     * getOnItemClickListener.
     */
    public interface OnItemClickListener {
        void onMarkRead(NotificationItem item);
        void onOpenUrl(String url);
        void onDelete(NotificationItem item, int position);
    }

    /**
     * Same list object the caller passed in; the bind and click code index straight into it.
     */
    private final List<NotificationItem> items;
    /**
     * May stay null; each call site checks it before use.
     */
    private OnItemClickListener listener;

    public NotificationAdapter(List<NotificationItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    public OnItemClickListener getOnItemClickListener() {
        return listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NotificationItem item = items.get(position);

        // Background: unread = accent tint, read = transparent
        holder.itemView.setBackgroundColor(item.isRead() ? 0x00000000 : Color.parseColor("#14F5A623"));

        // Icon resource; a missing icon falls back to the bell
        String iconStr = item.getIcon() != null ? item.getIcon() : "";
        int iconRes;
        // Any icon name other than the three listed also gets the bell.
        switch (iconStr) {
            case "calendar": iconRes = R.drawable.ic_notif_calendar; break;
            case "trophy": iconRes = R.drawable.ic_notif_trophy; break;
            case "team": iconRes = R.drawable.ic_notif_team; break;
            default: iconRes = R.drawable.ic_notif_bell; break;
        }
        holder.iconView.setImageResource(iconRes);

        holder.titleView.setText(item.getTitle());
        holder.titleView.setTypeface(null, item.isRead() ? Typeface.NORMAL : Typeface.BOLD);

        holder.bodyView.setText(item.getBody());
        // A collapsed row shows at most two body lines; expanding removes the limit.
        holder.bodyView.setMaxLines(item.isExpanded() ? Integer.MAX_VALUE : 2);
        holder.timeView.setText(formatTime(item.getCreatedAt()));

        boolean hasUrl = item.getUrl() != null && !item.getUrl().isEmpty();
        // A collapsed row never shows the button, even when it has a link.
        holder.openButton.setVisibility(item.isExpanded() && hasUrl ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time, not taken from bind time, because swiped-away
            // rows shift every later index.
            int pos = holder.getAdapterPosition();
            // NO_POSITION occurs while a row is being removed; returning avoids calling items.get
            // with -1.
            if (pos == RecyclerView.NO_POSITION) return;
            v.performHapticFeedback(
                    android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            NotificationItem current = items.get(pos);
            current.setExpanded(!current.isExpanded());
            // onMarkRead fires only on the unread-to-read change, so tapping an already read row
            // again only toggles expansion.
            if (!current.isRead()) {
                current.setRead(true);
                if (listener != null) listener.onMarkRead(current);
            }
            // Rebinding applies the new state to the body line limit, the button, the title weight
            // and the background.
            notifyItemChanged(pos);
        });

        // Uses the item captured at bind time; each rebind installs a new listener, so it matches
        // the row's current item.
        holder.openButton.setOnClickListener(v -> {
            if (listener != null && item.getUrl() != null) {
                listener.onOpenUrl(item.getUrl());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public NotificationItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Format ISO 8601 date to relative Russian time.
     */
    String formatTime(String isoDate) {
        if (isoDate == null || isoDate.isEmpty()) return "";
        try {
            // Remove fractional seconds and timezone suffix for parsing; a numeric offset names
            // the zone the time is read in, otherwise it is UTC
            Matcher offset = Pattern.compile("[+-]\\d{2}:?\\d{2}$").matcher(isoDate);
            // Removes fraction digits, then a trailing Z, then a trailing numeric offset, leaving
            // exactly the pattern below.
            String cleanDate = isoDate.replaceAll("\\.\\d+", "").replaceAll("[Zz]$", "").replaceAll("[+-]\\d{2}:?\\d{2}$", "");
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            isoFormat.setTimeZone(TimeZone.getTimeZone(offset.find() ? "GMT" + offset.group() : "UTC"));
            Date date = isoFormat.parse(cleanDate);
            if (date == null) return "";

            long now = System.currentTimeMillis();
            // A timestamp in the future gives a negative difference and lands in the first branch.
            long diffMs = now - date.getTime();
            // Each unit truncates: 5,400,000 ms gives 90 minutes, 1 hour and 0 days, so the hour
            // label is used.
            long diffMin = diffMs / 60000;
            long diffHours = diffMin / 60;
            long diffDays = diffHours / 24;

            if (diffMin < 1) return "только что";
            if (diffMin < 60) return pluralMinutes(diffMin);
            if (diffHours < 24) return pluralHours(diffHours);
            // 24 to 47 hours count as one day; two days or more fall through to a day-and-month
            // label.
            if (diffDays == 1) return "вчера";

            // Format as "15 июл"
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.setTimeZone(TimeZone.getDefault());
            String[] months = {"янв", "фев", "мар", "апр", "мая", "июн",
                               "июл", "авг", "сен", "окт", "ноя", "дек"};
            // Calendar.MONTH is zero-based like the array, so MONTH 6 selects the seventh entry.
            return cal.get(Calendar.DAY_OF_MONTH) + " " + months[cal.get(Calendar.MONTH)];

        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Numbers ending in 11 to 19 take the plural form; otherwise a last digit of 1 takes the
     * singular and 2 to 4 the paucal form. So 21 gives минуту, 23 gives минуты and 12 gives минут.
     */
    private String pluralMinutes(long min) {
        long lastDigit = min % 10;
        long lastTwoDigits = min % 100;
        if (lastTwoDigits >= 11 && lastTwoDigits <= 19) return min + " минут назад";
        if (lastDigit == 1) return min + " минуту назад";
        if (lastDigit >= 2 && lastDigit <= 4) return min + " минуты назад";
        return min + " минут назад";
    }

    /**
     * Same rule for hours; formatTime only passes values from 1 to 23.
     */
    private String pluralHours(long h) {
        long lastDigit = h % 10;
        long lastTwoDigits = h % 100;
        if (lastTwoDigits >= 11 && lastTwoDigits <= 19) return h + " часов назад";
        if (lastDigit == 1) return h + " час назад";
        if (lastDigit >= 2 && lastDigit <= 4) return h + " часа назад";
        return h + " часов назад";
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView bodyView;
        TextView timeView;
        Button openButton;

        ViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.title);
            bodyView = itemView.findViewById(R.id.body);
            timeView = itemView.findViewById(R.id.time);
            openButton = itemView.findViewById(R.id.open_button);
        }
    }
}
