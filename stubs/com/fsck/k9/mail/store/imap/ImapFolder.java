/*
 * Stand-in for com.fsck.k9.mail.store.imap.ImapFolder from the (forked) K-9 mail library, which is
 * not served. Not the real class: written from this app's callers; the IMAP work is handed on to
 * Jakarta Mail (angus-mail IMAPFolder, UIDs through UIDFolder).
 */
package com.fsck.k9.mail.store.imap;

import android.util.Log;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.BodyFactory;
import com.fsck.k9.mail.BoundaryGenerator;
import com.fsck.k9.mail.FetchProfile;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.JakartaMailSupport;
import com.fsck.k9.mail.K9MailLib;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessageRetrievalListener;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.ProgressCallback;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeHeader;
import com.fsck.k9.mail.internet.MimeMultipart;
import com.fsck.k9.mail.internet.MimeUtility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jakarta.mail.Flags;
import jakarta.mail.Header;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.ParameterList;
import jakarta.mail.search.AndTerm;
import jakarta.mail.search.BodyTerm;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.FlagTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.MessageIDTerm;
import jakarta.mail.search.OrTerm;
import jakarta.mail.search.ReceivedDateTerm;
import jakarta.mail.search.RecipientStringTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SubjectTerm;

import org.eclipse.angus.mail.iap.ByteArray;
import org.eclipse.angus.mail.iap.ProtocolException;
import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPMessage;
import org.eclipse.angus.mail.imap.protocol.BODY;
import org.eclipse.angus.mail.imap.protocol.BODYSTRUCTURE;
import org.eclipse.angus.mail.imap.protocol.IMAPProtocol;

/** An IMAP mailbox. Operations other than getName, getMessage and getMessageCount need open(). */
public class ImapFolder extends Folder {

    private static final String TAG = "ImapFolder";

    /** Header loaded with every message list, used by the app to match its own records. */
    private static final String HEADER_MAIL_ID = "X-MAILID";

    /** Bytes asked per partial FETCH when downloading a part. */
    private static final int CHUNK_SIZE = 64 * 1024;

    private static final List<String> STRUCTURE_HEADERS = Arrays.asList(
            MimeHeader.HEADER_CONTENT_TYPE, MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING,
            MimeHeader.HEADER_CONTENT_DISPOSITION, MimeHeader.HEADER_CONTENT_ID);

    private final ImapStore mStore;
    private final String mName;
    private IMAPFolder mFolder;

    ImapFolder(ImapStore store, String name) {
        mStore = store;
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    /** The Jakarta folder (open or not), on a logged-in store. */
    private IMAPFolder handle() throws MessagingException {
        org.eclipse.angus.mail.imap.IMAPStore store = mStore.getConnectedStore();
        if (mFolder == null) {
            try {
                mFolder = (IMAPFolder) store.getFolder(mName);
            } catch (jakarta.mail.MessagingException e) {
                throw JakartaMailSupport.convert(e);
            }
        }
        return mFolder;
    }

    @Override
    public void open(int mode) throws MessagingException {
        IMAPFolder folder = handle();
        try {
            if (folder.isOpen()) {
                if (mode == OPEN_MODE_RO || folder.getMode() == jakarta.mail.Folder.READ_WRITE) {
                    return;
                }
                folder.close(false);
            }
            folder.open(mode == OPEN_MODE_RO ? jakarta.mail.Folder.READ_ONLY : jakarta.mail.Folder.READ_WRITE);
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
    }

    public boolean isOpen() {
        return mFolder != null && mFolder.isOpen();
    }

    @Override
    public void close() {
        if (isOpen()) {
            try {
                mFolder.close(false);
            } catch (jakarta.mail.MessagingException e) {
                Log.w(TAG, "Closing folder " + mName + " failed", e);
            }
        }
    }

    private void checkOpen() throws MessagingException {
        if (!isOpen()) {
            throw new MessagingException("Folder " + mName + " is not open");
        }
    }

    @Override
    public int getMessageCount() throws MessagingException {
        try {
            // The count comes from the server, whether the folder is open or not; K-9's ImapFolder
            // returns the count remembered from its last SELECT.
            return handle().getMessageCount();
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
    }

    @Override
    public List<Message> getMessages(int start, int end, Date earliestDate, MessageRetrievalListener listener)
            throws MessagingException {
        checkOpen();
        if (start < 1 || end < start) {
            throw new MessagingException("Invalid message set " + start + ":" + end);
        }
        try {
            int last = Math.min(end, mFolder.getMessageCount());
            if (start > last) {
                return new ArrayList<Message>();
            }
            // Messages flagged \Deleted are listed too in this stub; K-9 sends UID SEARCH for the
            // range with NOT DELETED, so it leaves them out.
            jakarta.mail.Message[] messages = mFolder.getMessages(start, last);
            if (earliestDate != null) {
                messages = mFolder.search(new ReceivedDateTerm(ComparisonTerm.GE, earliestDate), messages);
            }
            return toImapMessages(messages, listener);
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
    }

    /** Messages with their UID, flags and X-MAILID header, loaded in one FETCH. */
    private List<Message> toImapMessages(jakarta.mail.Message[] messages, MessageRetrievalListener listener)
            throws jakarta.mail.MessagingException {
        List<Message> result = new ArrayList<Message>();
        if (messages.length == 0) {
            return result;
        }
        jakarta.mail.FetchProfile fp = new jakarta.mail.FetchProfile();
        fp.add(UIDFolder.FetchProfileItem.UID);
        fp.add(jakarta.mail.FetchProfile.Item.FLAGS);
        fp.add(HEADER_MAIL_ID);
        mFolder.fetch(messages, fp);
        for (int i = 0; i < messages.length; i++) {
            jakarta.mail.Message jm = messages[i];
            ImapMessage message = new ImapMessage(Long.toString(mFolder.getUID(jm)), this);
            JakartaMailSupport.copyFlags(jm.getFlags(), message);
            String[] mailIds = jm.getHeader(HEADER_MAIL_ID);
            if (mailIds != null) {
                for (String mailId : mailIds) {
                    message.addHeader(HEADER_MAIL_ID, MimeUtility.unfold(mailId).trim());
                }
            }
            message.markHeadersLoaded(Collections.singleton(HEADER_MAIL_ID));
            result.add(message);
            // Only messageFinished is reported here; K-9 also calls messageStarted before each
            // message it lists.
            if (listener != null) {
                listener.messageFinished(message, i, messages.length);
            }
        }
        return result;
    }

    @Override
    public Message getMessage(String uid) {
        return new ImapMessage(uid, this);
    }

    @Override
    public boolean supportsFetchingFlags() {
        return true;
    }

    /** The Jakarta messages for the UIDs, in the same order; null where the UID is gone or invalid. */
    private jakarta.mail.Message[] byUid(List<? extends Message> messages) throws MessagingException {
        jakarta.mail.Message[] result = new jakarta.mail.Message[messages.size()];
        List<Integer> positions = new ArrayList<Integer>();
        List<Long> uids = new ArrayList<Long>();
        for (int i = 0; i < messages.size(); i++) {
            long uid = parseUid(messages.get(i).getUid());
            if (uid > 0) {
                positions.add(i);
                uids.add(uid);
            }
        }
        if (uids.isEmpty()) {
            return result;
        }
        long[] uidArray = new long[uids.size()];
        for (int i = 0; i < uidArray.length; i++) {
            uidArray[i] = uids.get(i);
        }
        try {
            jakarta.mail.Message[] found = mFolder.getMessagesByUID(uidArray);
            for (int i = 0; i < found.length; i++) {
                result[positions.get(i)] = found[i];
            }
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
        return result;
    }

    private static long parseUid(String uid) {
        try {
            return uid == null ? -1 : Long.parseLong(uid.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static jakarta.mail.Message[] present(jakarta.mail.Message[] messages) {
        List<jakarta.mail.Message> result = new ArrayList<jakarta.mail.Message>();
        for (jakarta.mail.Message message : messages) {
            if (message != null) {
                result.add(message);
            }
        }
        return result.toArray(new jakarta.mail.Message[0]);
    }

    @Override
    public void fetch(List<Message> messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException {
        checkOpen();
        if (messages == null || messages.isEmpty() || fp.isEmpty()) {
            return;
        }
        jakarta.mail.Message[] found = byUid(messages);
        // Only FLAGS, ENVELOPE, STRUCTURE and X_EML are acted on here; K-9's fetch also downloads
        // message text for its BODY and BODY_SANE items.
        boolean flags = fp.contains(FetchProfile.Item.FLAGS);
        boolean envelope = fp.contains(FetchProfile.Item.ENVELOPE);
        try {
            if (flags || envelope) {
                jakarta.mail.FetchProfile jfp = new jakarta.mail.FetchProfile();
                jfp.add(UIDFolder.FetchProfileItem.UID);
                if (flags) {
                    jfp.add(jakarta.mail.FetchProfile.Item.FLAGS);
                }
                if (envelope) {
                    jfp.add(jakarta.mail.FetchProfile.Item.ENVELOPE);
                    jfp.add(IMAPFolder.FetchProfileItem.HEADERS);
                }
                jakarta.mail.Message[] present = present(found);
                if (present.length > 0) {
                    mFolder.fetch(present, jfp);
                }
            }
            for (int i = 0; i < messages.size(); i++) {
                Message message = messages.get(i);
                IMAPMessage jm = (IMAPMessage) found[i];
                if (jm == null) {
                    continue;
                }
                if (flags) {
                    JakartaMailSupport.copyFlags(jm.getFlags(), message);
                }
                // ENVELOPE loads every header field here and sets no message size; K-9 fetches
                // INTERNALDATE, RFC822.SIZE and a fixed list of header fields, and sets the size.
                if (envelope) {
                    applyHeaders(message, jm.getAllHeaders());
                    message.setInternalDate(jm.getReceivedDate());
                    if (message instanceof ImapMessage) {
                        ((ImapMessage) message).markHeadersLoaded(null);
                    }
                }
                if (fp.contains(FetchProfile.Item.STRUCTURE)) {
                    // Each message's BODYSTRUCTURE takes its own command here; K-9 asks for it
                    // within the one FETCH it sends for all the messages.
                    applyStructure(fetchBodyStructure(jm.getMessageNumber()), message, null);
                    if (message instanceof ImapMessage) {
                        ((ImapMessage) message).markHeadersLoaded(STRUCTURE_HEADERS);
                    }
                }
                if (fp.contains(FetchProfile.Item.X_EML)) {
                    writeEml(jm, message.getUid());
                }
                if (listener != null) {
                    listener.messageFinished(message, i, messages.size());
                }
            }
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
    }

    /** Loads all header fields of the message (asked by ImapMessage for a field not loaded yet). */
    void loadHeaders(ImapMessage message) throws MessagingException {
        checkOpen();
        try {
            long uid = parseUid(message.getUid());
            jakarta.mail.Message jm = uid > 0 ? mFolder.getMessageByUID(uid) : null;
            if (jm != null) {
                jakarta.mail.FetchProfile jfp = new jakarta.mail.FetchProfile();
                jfp.add(IMAPFolder.FetchProfileItem.HEADERS);
                mFolder.fetch(new jakarta.mail.Message[]{jm}, jfp);
                applyHeaders(message, jm.getAllHeaders());
            }
            message.markHeadersLoaded(null);
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
    }

    /** Puts the server's fields in place of local ones of the same names; other local fields stay. */
    private static void applyHeaders(Part part, Enumeration<Header> headers) {
        List<Header> list = Collections.list(headers);
        Set<String> names = new HashSet<String>();
        for (Header header : list) {
            names.add(header.getName());
        }
        for (String name : names) {
            part.removeHeader(name);
        }
        for (Header header : list) {
            if (header.getValue() != null) {
                part.addHeader(header.getName(), MimeUtility.unfold(header.getValue()));
            }
        }
    }

    private BODYSTRUCTURE fetchBodyStructure(final int messageNumber) throws MessagingException {
        try {
            BODYSTRUCTURE bs = (BODYSTRUCTURE) mFolder.doCommand(new IMAPFolder.ProtocolCommand() {
                @Override
                public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
                    return protocol.fetchBodyStructure(messageNumber);
                }
            });
            if (bs == null) {
                throw new MessagingException("The server sent no BODYSTRUCTURE");
            }
            return bs;
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
    }

    /**
     * Gives the part the MIME tree of the structure: multiparts get their (content-less) parts,
     * leaves get Content-Type, -Transfer-Encoding, -ID and -Disposition (with the encoded size as
     * "size" parameter), and each gets its IMAP section as server extra.
     */
    private static void applyStructure(BODYSTRUCTURE bs, Part part, String section) {
        part.setServerExtra(section == null ? "TEXT" : section);
        if (bs.isMulti()) {
            String boundary = parameter(bs.cParams, "boundary");
            MimeMultipart multipart = new MimeMultipart(
                    boundary != null ? boundary : BoundaryGenerator.getInstance().generateBoundary());
            multipart.setSubType(bs.subtype != null ? bs.subtype : "mixed");
            for (int i = 0; i < bs.bodies.length; i++) {
                MimeBodyPart child = new MimeBodyPart();
                applyStructure(bs.bodies[i], child, section == null ? Integer.toString(i + 1) : section + "." + (i + 1));
                multipart.addBodyPart(child);
            }
            part.setBody(multipart);
            part.setHeader(MimeHeader.HEADER_CONTENT_TYPE, multipart.getMimeType() + parameters(bs.cParams));
            return;
        }
        String type = (bs.type != null ? bs.type : "application") + "/" + (bs.subtype != null ? bs.subtype : "octet-stream");
        part.setHeader(MimeHeader.HEADER_CONTENT_TYPE, type.toLowerCase(Locale.US) + parameters(bs.cParams));
        if (bs.encoding != null) {
            part.setHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING, bs.encoding.toLowerCase(Locale.US));
        }
        if (bs.id != null) {
            part.setHeader(MimeHeader.HEADER_CONTENT_ID, bs.id);
        }
        StringBuilder disposition = new StringBuilder();
        if (bs.disposition != null) {
            disposition.append(bs.disposition.toLowerCase(Locale.US));
        }
        disposition.append(parameters(bs.dParams));
        if (bs.size >= 0 && parameter(bs.dParams, "size") == null) {
            disposition.append(";\r\n size=").append(bs.size);
        }
        if (disposition.length() > 0) {
            part.setHeader(MimeHeader.HEADER_CONTENT_DISPOSITION, disposition.toString());
        }
    }

    private static String parameter(ParameterList parameters, String name) {
        return parameters == null ? null : parameters.get(name);
    }

    private static String parameters(ParameterList parameters) {
        StringBuilder sb = new StringBuilder();
        if (parameters != null) {
            Enumeration<String> names = parameters.getNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                String value = parameters.get(name);
                if (value == null) {
                    continue;
                }
                sb.append(";\r\n ").append(name).append("=\"")
                        .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return sb.toString();
    }

    private void writeEml(IMAPMessage jm, String uid) throws MessagingException {
        String dir = K9MailLib.getEmlDir();
        if (dir == null) {
            throw new MessagingException("No EML directory set");
        }
        File emlDir = new File(dir);
        if (!emlDir.isDirectory()) {
            emlDir.mkdirs();
        }
        File file = new File(emlDir, uid + ".eml");
        jm.setPeek(true);
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            try {
                jm.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw new MessagingException("Could not write " + file.getName(), e);
        } catch (jakarta.mail.MessagingException e) {
            file.delete();
            throw JakartaMailSupport.convert(e);
        }
    }

    @Override
    public void fetchPart(Message message, Part part, MessageRetrievalListener listener,
                          BodyFactory bodyFactory, ProgressCallback progressCallback) throws MessagingException {
        checkOpen();
        String section = part.getServerExtra();
        if (section == null || section.length() == 0) {
            throw new MessagingException("The part has no IMAP section", true, null);
        }
        IMAPMessage jm;
        try {
            long uid = parseUid(message.getUid());
            jm = uid > 0 ? (IMAPMessage) mFolder.getMessageByUID(uid) : null;
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
        if (jm == null) {
            throw new MessagingException("Message " + message.getUid() + " is not in " + mName, true, null);
        }
        int messageNumber = jm.getMessageNumber();
        long total = -1;
        if (progressCallback != null) {
            total = sizeOf(fetchBodyStructure(messageNumber), section);
        }
        // The section is read in CHUNK_SIZE partial FETCHes until a reply comes back short or
        // empty; K-9 asks for the whole section in one FETCH and caps TEXT at the account's
        // maximum auto-download size.
        SectionInputStream in = new SectionInputStream(messageNumber, section, total, progressCallback);
        String[] encodings = part.getHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING);
        String encoding = encodings.length > 0 ? MimeUtility.unfold(encodings[0]).trim() : null;
        try {
            Body body = bodyFactory.createBody(encoding, part.getContentType(), in);
            part.setBody(body);
        } catch (IOException e) {
            if (in.mError != null) {
                throw JakartaMailSupport.convert(in.mError);
            }
            if (in.mCanceled) {
                throw new MessagingException(JakartaMailSupport.CANCELED);
            }
            throw new MessagingException("Could not keep the downloaded part", e);
        }
        if (progressCallback != null) {
            progressCallback.onProgress(100);
        }
        if (listener != null) {
            listener.messageFinished(message, 0, 1);
        }
    }

    /** Encoded size of a section per the structure, -1 when it cannot be told. */
    private static long sizeOf(BODYSTRUCTURE bs, String section) {
        if ("TEXT".equalsIgnoreCase(section)) {
            return bs.isMulti() ? -1 : bs.size;
        }
        BODYSTRUCTURE current = bs;
        boolean first = true;
        for (String step : section.split("\\.")) {
            int n;
            try {
                n = Integer.parseInt(step);
            } catch (NumberFormatException e) {
                return -1;
            }
            if (!first && current.isNested() && current.bodies != null && current.bodies.length > 0) {
                // Into the attached message
                current = current.bodies[0];
            }
            first = false;
            if (current.isMulti()) {
                if (n < 1 || n > current.bodies.length) {
                    return -1;
                }
                current = current.bodies[n - 1];
            } else if (n != 1) {
                return -1;
            }
        }
        return current.size;
    }

    /** Reads a section in partial FETCHes (BODY.PEEK[section]<offset.size>), with progress. */
    private class SectionInputStream extends InputStream {

        private final int mMessageNumber;
        private final String mSection;
        private final long mTotal;
        private final ProgressCallback mCallback;
        private byte[] mBuffer;
        private int mPos;
        private int mEnd;
        private int mOffset;
        private boolean mEof;
        private int mLastPercent = -1;
        jakarta.mail.MessagingException mError;
        boolean mCanceled;

        SectionInputStream(int messageNumber, String section, long total, ProgressCallback callback) {
            mMessageNumber = messageNumber;
            mSection = section;
            mTotal = total;
            mCallback = callback;
        }

        @Override
        public int read() throws IOException {
            if (!fill()) {
                return -1;
            }
            return mBuffer[mPos++] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (!fill()) {
                return -1;
            }
            int n = Math.min(len, mEnd - mPos);
            System.arraycopy(mBuffer, mPos, b, off, n);
            mPos += n;
            return n;
        }

        private boolean fill() throws IOException {
            if (mPos < mEnd) {
                return true;
            }
            if (mEof) {
                return false;
            }
            if (mCallback != null && mCallback.isCanceled()) {
                mCanceled = true;
                throw new IOException(JakartaMailSupport.CANCELED);
            }
            final int start = mOffset;
            BODY body;
            try {
                body = (BODY) mFolder.doCommand(new IMAPFolder.ProtocolCommand() {
                    @Override
                    public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
                        return protocol.peekBody(mMessageNumber, mSection, start, CHUNK_SIZE);
                    }
                });
            } catch (jakarta.mail.MessagingException e) {
                mError = e;
                throw new IOException(e.getMessage(), e);
            }
            ByteArray data = body == null ? null : body.getByteArray();
            if (data == null || data.getCount() == 0) {
                mEof = true;
                return false;
            }
            mBuffer = data.getBytes();
            mPos = data.getStart();
            mEnd = mPos + data.getCount();
            mOffset += data.getCount();
            if (data.getCount() < CHUNK_SIZE) {
                mEof = true;
            }
            if (mCallback != null && mTotal > 0) {
                int percent = (int) Math.min(99, mOffset * 100L / mTotal);
                if (percent != mLastPercent) {
                    mLastPercent = percent;
                    mCallback.onProgress(percent);
                }
            }
            return true;
        }
    }

    @Override
    public List<Message> search(String queryString, Set<Flag> requiredFlags, Set<Flag> forbiddenFlags)
            throws MessagingException {
        checkOpen();
        List<SearchTerm> terms = new ArrayList<SearchTerm>();
        if (queryString != null && queryString.trim().length() > 0) {
            terms.add(queryTerm(queryString.trim(), K9MailLib.getSearchRange()));
        }
        if (requiredFlags != null) {
            for (Flag flag : requiredFlags) {
                terms.add(new FlagTerm(new Flags(JakartaMailSupport.toJakartaFlag(flag)), true));
            }
        }
        if (forbiddenFlags != null) {
            for (Flag flag : forbiddenFlags) {
                terms.add(new FlagTerm(new Flags(JakartaMailSupport.toJakartaFlag(flag)), false));
            }
        }
        try {
            jakarta.mail.Message[] found;
            if (terms.isEmpty()) {
                found = mFolder.getMessages();
            } else if (terms.size() == 1) {
                found = mFolder.search(terms.get(0));
            } else {
                found = mFolder.search(new AndTerm(terms.toArray(new SearchTerm[0])));
            }
            return toImapMessages(found, null);
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
    }

    private static SearchTerm queryTerm(String query, K9MailLib.SearchRange range) {
        switch (range) {
            case SENDER:
                return new FromStringTerm(query);
            case RECIPIENT:
                return new OrTerm(new SearchTerm[]{
                        new RecipientStringTerm(jakarta.mail.Message.RecipientType.TO, query),
                        new RecipientStringTerm(jakarta.mail.Message.RecipientType.CC, query),
                        new RecipientStringTerm(jakarta.mail.Message.RecipientType.BCC, query)});
            case SUBJECT:
                return new SubjectTerm(query);
            case FULLTEXT:
            default:
                return new OrTerm(new SearchTerm[]{
                        new SubjectTerm(query),
                        new FromStringTerm(query),
                        new RecipientStringTerm(jakarta.mail.Message.RecipientType.TO, query),
                        new RecipientStringTerm(jakarta.mail.Message.RecipientType.CC, query),
                        new BodyTerm(query)});
        }
    }

    @Override
    public void setFlags(List<Message> messages, Set<Flag> flags, boolean value) throws MessagingException {
        checkOpen();
        if (messages == null || messages.isEmpty() || flags == null || flags.isEmpty()) {
            return;
        }
        jakarta.mail.Message[] present = present(byUid(messages));
        try {
            if (present.length > 0) {
                mFolder.setFlags(present, JakartaMailSupport.toJakartaFlags(flags), value);
            }
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
        for (Message message : messages) {
            message.setFlags(flags, value);
        }
    }

    @Override
    public Map<String, String> appendMessages(List<Message> messages) throws MessagingException {
        Map<String, String> uidMap = new HashMap<String, String>();
        if (messages == null || messages.isEmpty()) {
            return uidMap;
        }
        IMAPFolder folder = handle();
        List<JakartaMailSupport.OutgoingMessage> outgoing = new ArrayList<JakartaMailSupport.OutgoingMessage>();
        try {
            for (Message message : messages) {
                outgoing.add(JakartaMailSupport.toOutgoingMessage(mStore.getSession(), message, null));
            }
            if (!folder.isOpen() && !folder.exists()) {
                folder.create(jakarta.mail.Folder.HOLDS_MESSAGES);
            }
            AppendUID[] appended = folder.appendUIDMessages(outgoing.toArray(new jakarta.mail.Message[0]));
            // The folder is not opened here, so without APPENDUID a closed folder gets no new UID;
            // K-9 opens the folder read-write before it appends.
            for (int i = 0; i < messages.size(); i++) {
                String newUid = null;
                if (appended != null && appended[i] != null) {
                    newUid = Long.toString(appended[i].uid);
                } else if (folder.isOpen()) {
                    // No UIDPLUS: find the copy by its Message-ID
                    newUid = findUidByMessageId(outgoing.get(i).getMessageID());
                }
                if (newUid != null) {
                    uidMap.put(messages.get(i).getUid(), newUid);
                }
            }
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        } finally {
            for (JakartaMailSupport.OutgoingMessage message : outgoing) {
                message.dispose();
            }
        }
        return uidMap;
    }

    private String findUidByMessageId(String messageId) throws jakarta.mail.MessagingException {
        if (messageId == null) {
            return null;
        }
        jakarta.mail.Message[] found = mFolder.search(new MessageIDTerm(messageId));
        // The largest UID among the matches is taken here; K-9 takes the first UID its search
        // returns.
        long best = -1;
        for (jakarta.mail.Message message : found) {
            best = Math.max(best, mFolder.getUID(message));
        }
        return best > 0 ? Long.toString(best) : null;
    }

    @Override
    public Map<String, String> moveMessages(List<Message> messages, Folder folder) throws MessagingException {
        checkOpen();
        Map<String, String> uidMap = new HashMap<String, String>();
        if (messages == null || messages.isEmpty()) {
            return uidMap;
        }
        jakarta.mail.Message[] found = byUid(messages);
        List<Message> moved = new ArrayList<Message>();
        for (int i = 0; i < found.length; i++) {
            if (found[i] != null) {
                moved.add(messages.get(i));
            }
        }
        jakarta.mail.Message[] present = present(found);
        if (present.length == 0) {
            return uidMap;
        }
        try {
            IMAPFolder destination = ((ImapFolder) folder).handle();
            if (!destination.exists()) {
                destination.create(jakarta.mail.Folder.HOLDS_MESSAGES);
            }
            AppendUID[] newUids;
            if (mStore.hasCapability("MOVE")) {
                newUids = mFolder.moveUIDMessages(present, destination);
            } else {
                newUids = mFolder.copyUIDMessages(present, destination);
                mFolder.setFlags(present, new Flags(Flags.Flag.DELETED), true);
            }
            for (int i = 0; newUids != null && i < newUids.length && i < moved.size(); i++) {
                if (newUids[i] != null) {
                    uidMap.put(moved.get(i).getUid(), Long.toString(newUids[i].uid));
                }
            }
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
        return uidMap;
    }

    /** With a trash other than this folder the messages are moved there (MOVE, or copy + \Deleted). */
    @Override
    public void delete(List<Message> messages, String trashFolderName) throws MessagingException {
        checkOpen();
        if (messages == null || messages.isEmpty()) {
            return;
        }
        if (trashFolderName == null || trashFolderName.length() == 0 || trashFolderName.equals(mName)) {
            setFlags(messages, EnumSet.of(Flag.DELETED), true);
        } else {
            moveMessages(messages, new ImapFolder(mStore, trashFolderName));
            for (Message message : messages) {
                message.setFlag(Flag.DELETED, true);
            }
        }
    }

    @Override
    public void expunge() throws MessagingException {
        checkOpen();
        try {
            mFolder.expunge();
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
    }
}
