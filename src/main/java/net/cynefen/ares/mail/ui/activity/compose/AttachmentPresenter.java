/*
 * Keeps the compose screen's attachments in an insertion-ordered map and tells a view controller
 * when to add, update or remove each attachment view. Adding an attachment assigns it a loader id,
 * stores it, shows its view and, when its state is URI_ONLY, starts a loader to fill in its
 * details. When that loader finishes, the result either replaces the stored entry or is dropped
 * with a toast if the size limit is enabled and the running size total would pass it. The running
 * total mTotalSize is shared between the size check and resetTotalSize. Previewing opens a stored
 * file in an external viewer.
 */
package net.cynefen.ares.mail.ui.activity.compose;

import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.fsck.k9.mail.internet.MimeUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.util.ContentUriUtil;
import net.cynefen.uitools.ToastUtil;

import org.apache.commons.lang3.StringUtils;

public class AttachmentPresenter {
    /**
     * This bit (value 64) is ORed into every loader id, so ids run from 64 to 126.
     */
    private static final int LOADER_ID_MASK = 1 << 6;
    /**
     * Counter values 0 to 62 are accepted, which gives 63 ids in all; the 64th request throws.
     */
    public static final int MAX_TOTAL_LOADERS = (1 << 6) - 1;

    private static final String LOADER_ARG_ATTACHMENT = "attachment";
    /**
     * This counter only grows, so an id is never reused, even after its attachment is removed.
     */
    private int nextLoaderId = 0;
    /**
     * Holds the sum of the sizes accepted by the size check; removeAttachment leaves it unchanged,
     * and resetTotalSize rebuilds it from the map.
     */
    private long mTotalSize = 0;

    private Context context;
    private LoaderManager loaderManager;
    /**
     * Keys are file URIs for picked files and quoted_attachment URIs for attachments of an
     * existing mail; the insertion order is the order createAttachmentList returns.
     */
    private LinkedHashMap<Uri, Attachment> attachments;

    private MailComposeAttachementViewController mailComposeAttachementViewController;


    public interface MailComposeAttachementViewController {

        void removeAttachmentView(Attachment attachment);

        void addAttachmentView(Attachment attachment);

        void updateAttachmentView(Attachment attachment);

    }

    public AttachmentPresenter(Context context, MailComposeAttachementViewController mailComposeAttachementViewController, LoaderManager loaderManager) {
        this.context = context;
        this.mailComposeAttachementViewController = mailComposeAttachementViewController;
        this.loaderManager = loaderManager;
        attachments = new LinkedHashMap<Uri, Attachment>();
    }



    /**
     * Builds a new list in insertion order, leaving out quoted attachments; it is empty when only
     * quoted attachments, or none, are present.
     */
    public ArrayList<Attachment> createAttachmentList() {
        ArrayList<Attachment> attachments = new ArrayList<Attachment>();
        for (Attachment attachment : this.attachments.values()) {
            if (!attachment.isQuotedAttachment()) {
                attachments.add(attachment);
            }
        }

        return attachments;
    }


    /**
     * Does nothing if the URI is not in the map or the file path does not exist on disk.
     */
    public void previewAttachment(Uri attachmentUri) {
        if (!attachments.containsKey(attachmentUri)) {
            return;
        }

        Attachment attachment = attachments.get(attachmentUri);
        File f = new File(attachment.uri.getPath());
        if (f.exists()) {
            Uri uri = null;
            if (Build.VERSION.SDK_INT < 24) {
                // 小于7.0，通过file得到uri
                uri = Uri.fromFile(f);
            } else {
                // 大于7.0，通过Provider得到uri
                uri = FileProvider.getUriForFile(context,
                        "net.cynefen.file.provider", f);
            }

            Intent openFile = new Intent(Intent.ACTION_VIEW);
            openFile.setDataAndType(uri, MimeUtility.getMimeTypeByExtension(f.getName()));
            // NEW_TASK lets a non-activity context start the viewer; the read grant lets the
            // viewer open the FileProvider URI.
            openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openFile);
            } catch (ActivityNotFoundException e) {
                ToastUtil.toast(R.string.mc_error_no_viewer);
            }
        }
    }



    /**
     * The URI must be a key of the map, because the lookup result is used without a null check;
     * destroying the loader stops a pending load, and onLoadFinished also drops results for
     * entries that are gone.
     */
    public void removeAttachment(Uri uri) {
        Attachment attachment = attachments.get(uri);
        loaderManager.destroyLoader(attachment.loaderId);
        mailComposeAttachementViewController.removeAttachmentView(attachment);
        attachments.remove(uri);
    }


    public void addAttachment(Uri uri) {
        addAttachment(uri, null);
    }


    /**
     * Quoted attachments get a URI built from the mail attachment's id and are ignored silently
     * when already present. They start in METADATA state with the known name and size, so no
     * loader runs, although a loader id is still consumed.
     */
    public void addAttachment(MailAttachment mailAttachment) {
        Uri uri = Uri.parse("quoted_attachment://" + mailAttachment.getId());

        if (attachments.containsKey(uri)) {
            return;
        }

        int loaderId = getNextFreeLoaderId();
        Attachment attachment = new Attachment(uri, Attachment.LoadingState.METADATA,  loaderId, null, mailAttachment.getName(), mailAttachment.getSize(), null);

        addAttachmentAndStartLoader(attachment);
    }


    /**
     * Picked content is first resolved to a file URI, so the same file reached through different
     * URIs counts as a duplicate; unresolvable URIs are dropped silently.
     */
    public void addAttachment(Uri uri, String contentType) {
        Uri fileUri = toFileUri(uri);
        if (fileUri == null) {
            return;
        }

        if (attachments.containsKey(fileUri)) {
            Attachment attachment = attachments.get(fileUri);
            ToastUtil.toast(String.format(MailChatApplication.getInstance().getString(R.string.mc_mail_attachment_already_add), attachment.name));
            return;
        }

        int loaderId = getNextFreeLoaderId();
        Attachment attachment = Attachment.createAttachment(fileUri, loaderId, contentType);

        addAttachmentAndStartLoader(attachment);
    }

    /**
     * Sums every entry, quoted attachments included, and treats a null size as zero.
     */
    public void resetTotalSize() {
        mTotalSize = 0;
        for (Attachment attachment : attachments.values()) {
            if (attachment.size != null) {
                mTotalSize += attachment.size;
            }
        }
    }

    /**
     * Returns null when ContentUriUtil cannot map the URI to a filesystem path.
     */
    private static Uri toFileUri(Uri uri) {
        String path = ContentUriUtil.getPath(MailChatApplication.getInstance(), uri);
        if (path == null)
            return null;
        File file = new File(path);
        return Uri.fromFile(file);
    }

    private static boolean isContentUri(Uri uri) {

        return StringUtils.startsWith(uri.toString(), ContentResolver.SCHEME_CONTENT) ||
                StringUtils.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT);
    }

    /**
     * Example: the first call returns 0|64 = 64 and the counter becomes 1; the 63rd call returns
     * 62|64 = 126; the 64th call throws AssertionError.
     */
    private int getNextFreeLoaderId() {
        int loaderId = nextLoaderId;
        if (loaderId >= MAX_TOTAL_LOADERS) {
            throw new AssertionError("more than 63 attachments? hum.");
        }

        nextLoaderId += 1;

        return loaderId | LOADER_ID_MASK;
    }

    /**
     * The entry is stored before its view is added, and only URI_ONLY entries need a loader to
     * fill in their details.
     */
    private void addAttachmentAndStartLoader(Attachment attachment) {
        attachments.put(attachment.uri, attachment);
        mailComposeAttachementViewController.addAttachmentView(attachment);
        if (attachment.state == Attachment.LoadingState.URI_ONLY) {
            initAttachmentInfoLoader(attachment);
        }
    }


    /**
     * Only the URI goes into the bundle; onCreateLoader uses it to look the entry up in the map
     * again.
     */
    private void initAttachmentInfoLoader(final Attachment attachment) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(LOADER_ARG_ATTACHMENT, attachment.uri);
        loaderManager.initLoader(attachment.loaderId, bundle, mAttachmentInfoLoaderCallback);
    }


    private LoaderManager.LoaderCallbacks<Attachment> mAttachmentInfoLoaderCallback = new LoaderManager.LoaderCallbacks<Attachment>() {
        @Override
        public Loader<Attachment> onCreateLoader(int i, Bundle bundle) {
            // If the entry was removed before this runs, the loader is built with null.
            Uri attachmentUri = bundle.getParcelable(LOADER_ARG_ATTACHMENT);
            AttachmentInfoLoader loader = new AttachmentInfoLoader(context,
                    attachments.get(attachmentUri));

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Attachment> loader, Attachment attachment) {
            // Each loader is one-shot: it is destroyed as soon as its result arrives.
            int loaderId = loader.getId();
            loaderManager.destroyLoader(loaderId);

            // Drops results for attachments that were removed while they were loading.
            if (!attachments.containsKey(attachment.uri)) {
                return;
            }
            // A rejected attachment leaves both the view and the map, and its size is not added to
            // the total.
            if (isExceedAttachmentSizeLimit(attachment)) {
                ToastUtil.toast(R.string.mc_error_exceed_attachments_size_limit);
                mailComposeAttachementViewController.removeAttachmentView(attachment);
                attachments.remove(attachment.uri);
            } else {
                mailComposeAttachementViewController.updateAttachmentView(attachment);
                // Re-putting under the same key replaces the placeholder and keeps its original
                // position in the LinkedHashMap.
                attachments.put(attachment.uri, attachment);
            }
        }

        @Override
        public void onLoaderReset(Loader<Attachment> loader) {

        }
    };


    /**
     * Returns false without touching the total when the limit is off. Otherwise it adds the size
     * (null counts as 0) and compares the sum with 52428800 bytes. Example: with 40 MB already
     * counted, a 12 MB file gives 52 MB, which is rejected, and the total stays at 40 MB. Since an
     * accepted size is committed to the total, each attachment should be checked only once.
     */
    private boolean isExceedAttachmentSizeLimit(Attachment attachment) {

        if (!GlobalPreferences.isEnableMailAttachmentsSizeLimit()) {
            return false;
        }

        long totalSize = mTotalSize;
        if (attachment.size != null) {
            totalSize += attachment.size;
        }

        // 50 MB
        if (totalSize > 52428800L) {
            return true;
        }

        // Only sizes that passed the check are committed to the running total.
        mTotalSize = totalSize;
        return false;
    }
}
