// Stands in for the QuickBlox UI kit: a RecyclerView adapter showing chat messages (text, picture, location, audio, video) in plain rows.
package com.quickblox.ui.kit.chatmessage.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.content.model.QBFile;
import com.quickblox.ui.kit.chatmessage.adapter.listeners.QBChatAttachClickListener;
import com.quickblox.ui.kit.chatmessage.adapter.listeners.QBChatMessageLinkClickListener;
import com.quickblox.ui.kit.chatmessage.adapter.listeners.QBLinkPreviewClickListener;
import com.quickblox.ui.kit.chatmessage.adapter.listeners.QBMediaPlayerListener;
import com.quickblox.ui.kit.chatmessage.adapter.media.SingleMediaManager;
import com.quickblox.ui.kit.chatmessage.adapter.utils.QBMessageTextClickMovement;
import com.quickblox.users.model.QBUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public class QBMessagesAdapter<T extends QBChatMessage> extends RecyclerView.Adapter<QBMessagesAdapter.QBMessageViewHolder> {

    /** A row: the text, a picture, an attachment label and the time. */
    public static class QBMessageViewHolder extends RecyclerView.ViewHolder {
        public final TextView messageTextView;
        public final ImageView attachImageView;
        public final TextView attachTextView;
        public final TextView timeTextView;

        public QBMessageViewHolder(View itemView) {
            super(itemView);
            LinearLayout row = (LinearLayout) itemView;
            messageTextView = (TextView) row.getChildAt(0);
            attachImageView = (ImageView) row.getChildAt(1);
            attachTextView = (TextView) row.getChildAt(2);
            timeTextView = (TextView) row.getChildAt(3);
        }
    }

    protected final Context context;
    protected List<T> chatMessages;
    private final SingleMediaManager mediaManager;
    private QBChatMessageLinkClickListener linkClickListener;
    private QBChatAttachClickListener imageClickListener;
    private QBChatAttachClickListener locationClickListener;
    private QBChatAttachClickListener audioClickListener;
    private QBChatAttachClickListener videoClickListener;

    public QBMessagesAdapter(Context context, List<T> chatMessages) {
        this.context = context;
        this.chatMessages = chatMessages;
        mediaManager = new SingleMediaManager(context);
    }

    public void add(T message) {
        chatMessages.add(message);
        notifyItemInserted(chatMessages.size() - 1);
    }

    public List<T> getList() {
        return chatMessages;
    }

    public T getItem(int position) {
        return chatMessages.get(position);
    }

    @Override
    public int getItemCount() {
        return chatMessages.size();
    }

    /** Whether someone other than the chat's user sent it. */
    protected boolean isIncoming(T message) {
        QBUser me = QBChatService.getInstance().getUser();
        return me == null || !me.getId().equals(message.getSenderId());
    }

    protected QBAttachment getAttachment(T message) {
        return message.getAttachments().isEmpty() ? null : message.getAttachments().iterator().next();
    }

    @Override
    public QBMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        row.addView(new TextView(context));
        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        image.setMaxHeight(padding * 25);
        row.addView(image);
        row.addView(new TextView(context));
        row.addView(new TextView(context));
        return new QBMessageViewHolder(row);
    }

    @Override
    public void onBindViewHolder(QBMessageViewHolder holder, int position) {
        T message = getItem(position);
        ((LinearLayout) holder.itemView).setGravity(isIncoming(message) ? Gravity.START : Gravity.END);
        QBAttachment attachment = getAttachment(message);
        String body = message.getBody();
        holder.messageTextView.setVisibility(attachment == null && body != null ? View.VISIBLE : View.GONE);
        holder.messageTextView.setText(body);
        holder.messageTextView.setOnClickListener(v -> onTextClicked(body, holder.getAdapterPosition()));
        holder.messageTextView.setOnLongClickListener(v -> {
            if (linkClickListener != null) linkClickListener.onLongClick(body, holder.getAdapterPosition());
            return linkClickListener != null;
        });
        holder.timeTextView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(message.getDateSent() * 1000)));
        holder.attachImageView.setVisibility(View.GONE);
        holder.attachTextView.setVisibility(View.GONE);
        if (attachment != null) bindAttachment(holder, attachment);
    }

    private void bindAttachment(QBMessageViewHolder holder, QBAttachment attachment) {
        String type = attachment.getType();
        String url = attachment.getUrl() != null ? attachment.getUrl() : QBFile.getPrivateUrlForUID(attachment.getId());
        if (QBAttachment.IMAGE_TYPE.equals(type) || QBAttachment.PHOTO_TYPE.equals(type)) {
            Uri uri = Uri.parse(url);
            // Only file: URIs are decoded, so a remote picture stays empty in this stub, while the
            // QuickBlox UI kit loads remote pictures over the network.
            holder.attachImageView.setImageBitmap("file".equals(uri.getScheme()) ? BitmapFactory.decodeFile(uri.getPath()) : null);
            holder.attachImageView.setVisibility(View.VISIBLE);
            holder.attachImageView.setOnClickListener(v -> clicked(imageClickListener, attachment, holder));
            return;
        }
        holder.attachTextView.setVisibility(View.VISIBLE);
        if (QBAttachment.LOCATION_TYPE.equals(type)) {
            holder.attachTextView.setText("Location " + attachment.getData());
            holder.attachTextView.setOnClickListener(v -> clicked(locationClickListener, attachment, holder));
        } else if (QBAttachment.AUDIO_TYPE.equals(type)) {
            holder.attachTextView.setText("Audio " + attachment.getDuration() + " s");
            holder.attachTextView.setOnClickListener(v -> {
                mediaManager.playMedia(Uri.parse(url));
                clicked(audioClickListener, attachment, holder);
            });
        } else {
            holder.attachTextView.setText(QBAttachment.VIDEO_TYPE.equals(type) ? "Video" : String.valueOf(attachment.getName()));
            holder.attachTextView.setOnClickListener(v -> clicked(videoClickListener, attachment, holder));
        }
    }

    private void clicked(QBChatAttachClickListener listener, QBAttachment attachment, QBMessageViewHolder holder) {
        if (listener != null) listener.onLinkClicked(attachment, holder.getAdapterPosition());
    }

    private void onTextClicked(String body, int position) {
        if (linkClickListener == null || body == null) return;
        Matcher web = Patterns.WEB_URL.matcher(body);
        if (web.find()) {
            linkClickListener.onLinkClicked(web.group(), QBMessageTextClickMovement.QBLinkType.WEB_URL, position);
            return;
        }
        Matcher email = Patterns.EMAIL_ADDRESS.matcher(body);
        if (email.find()) linkClickListener.onLinkClicked(email.group(), QBMessageTextClickMovement.QBLinkType.EMAIL_ADDRESS, position);
    }

    public SingleMediaManager getMediaManagerInstance() {
        return mediaManager;
    }

    /** Stops any audio the rows are playing. */
    public void stopAudio() {
        mediaManager.stopAnyPlayback();
    }

    /** Links in texts go to the listener (the adapter opens none itself either way). */
    public void setMessageTextViewLinkClickListener(QBChatMessageLinkClickListener listener, boolean overrideOnClick) {
        linkClickListener = listener;
    }

    public void setAttachImageClickListener(QBChatAttachClickListener listener) {
        imageClickListener = listener;
    }

    public void setAttachLocationClickListener(QBChatAttachClickListener listener) {
        locationClickListener = listener;
    }

    public void setAttachAudioClickListener(QBChatAttachClickListener listener) {
        audioClickListener = listener;
    }

    public void setAttachVideoClickListener(QBChatAttachClickListener listener) {
        videoClickListener = listener;
    }

    /** This adapter makes no link previews, so the listener is never called. */
    public void setLinkPreviewClickListener(QBLinkPreviewClickListener listener, boolean overrideOnClick) {
    }

    public void setMediaPlayerListener(QBMediaPlayerListener listener) {
        mediaManager.setMediaPlayerListener(listener);
    }
}
