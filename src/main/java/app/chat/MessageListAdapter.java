package app.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.ChatRowHolder;

import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.MainActivity;
import ru.sylenix.assistant.R;

/**
 * Chat list adapter. Rows are addressed by position, and incoming updates are matched to an
 * existing row by message id.
 */
public final class MessageListAdapter extends BaseAdapter {

    public final ArrayList<ChatMessage> items = new ArrayList<>();
    public final MainActivity activity;

    public int selectedPosition = -1;
    public int selectedId = -1;

    public MessageListAdapter(MainActivity context) {
        activity = context;
    }

    /**
     * A message id that already has a row is updated in place instead of getting a new row. An
     * incoming message always ends up edited, whatever the update says. A null time becomes the
     * current clock as "HH:mm", e.g. "14:05".
     */
    public void addOrUpdate(ChatMessage item) {
        ChatMessage old = findItem(item.messageId);
        if (old != null) {
            old.text = item.text;
            old.edited = item.edited;
            if (!old.outgoing)old.edited = true;
            if (item.time == null) old.time = AstUtils.formatDate(new Date(), "HH:mm");
            else old.time = item.time;
        } else {
            items.add(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the first message with an equal message id, or null. Every stored item needs a non-null
     * message id.
     */
    public ChatMessage findItem(String messageId) {
        for (ChatMessage item : items) {
            if (item.messageId.equals(messageId))
                return item;
        }
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id does not follow its message when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call. The holder is attached as the tag but is not read
        // back here.
        ChatRowHolder holder = new ChatRowHolder(8, false);
        int resId;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ChatMessage item = items.get(position);
        // An edited message shows "* " before its time, e.g. "* 14:05".
        String state = item.edited ?  "* " : "";

        if (item.outgoing) {
            resId = R.layout.chat_my_row;
            convertView = inflater.inflate(resId, null);

            holder.timeView = (TextView) convertView.findViewById(R.id.user_name);
            holder.text = (TextView) convertView.findViewById(R.id.message);
            convertView.setTag(holder);
            ((TextView) holder.timeView).setText(new StringBuilder(state)
                            .append(item.time).toString());
            ((TextView) holder.text).setText(item.text);
            ImageView readIndicator = (ImageView) convertView.findViewById(R.id.msg_read);
            if (item.delivered)
                readIndicator.setImageResource(R.drawable.ic_done_all_white_12dp);
        } else {
            resId = R.layout.chat_others_row;
            convertView = inflater.inflate(resId, null);

            holder.timeView = (TextView) convertView.findViewById(R.id.user_name);
            holder.text = (TextView) convertView.findViewById(R.id.message);
            convertView.setTag(holder);

            ((TextView) holder.timeView).setText(new StringBuilder(state)
                            .append(item.time).toString());
            ((TextView) holder.text).setText(item.text);
        }

        // Links are added to a copy of the same text, so offsets found in item.text below are valid
        // in ssb.
        SpannableStringBuilder ssb = new SpannableStringBuilder(item.text);
        int linkMask = Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES;

        Linkify.addLinks(ssb, linkMask);

        // Nine-digit numbers, plain or grouped by three, become clickable
        Pattern p = Pattern.compile("\\b(\\d{9}|(\\d{3}\\s){2}\\d{3})\\b");
        // "123 456 789" gives a span over 0..11, and "123456789" over 0..9. Word boundaries keep
        // digits inside longer numbers from matching.
        Matcher m = p.matcher(item.text);
        while (m.find()) {
            String deviceId = m.group();
            int pos1 = m.start();
            int pos2 = m.end();
            DeviceIdSpan span = new DeviceIdSpan(this, deviceId);
            ssb.setSpan(span, pos1, pos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ((TextView) holder.text).setText(ssb);
        ((TextView) holder.text).setLinkTextColor(AstUtils.getColorFromActivity(activity, R.color.darkback));
        ((TextView) holder.text).setMovementMethod(LinkMovementMethod.getInstance());

        // A deleted item replaces the whole text with the deleted-message string, so the link spans
        // set above are not shown.
        if (item.deleted) {
            ((TextView) holder.text).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            ((TextView) holder.text).setText(R.string.msg_deleted);
            ((TextView) holder.text).setTextColor(AstUtils.getColorFromActivity(activity, R.color.bright_item_gray));
            ((TextView) holder.text).setTypeface(null, Typeface.ITALIC);
        } else {
            ((TextView) holder.text).setTextColor(AstUtils.getColorFromActivity(activity, item.outgoing ? R.color.white : R.color.black));
            ((TextView) holder.text).setTypeface(null, Typeface.NORMAL);
        }
        // Bold is set last, so it overrides the italic or normal style chosen above.
        if (item.messageType == 1)
            ((TextView) holder.text).setTypeface(null, Typeface.BOLD);

        convertView.setLongClickable(true);
        return convertView;
    }

}
