/*
 * Part of the stand-in for the K-9 mail library (not served): the glue that hands the library's
 * work on to Jakarta Mail (angus-mail): sessions, flags, exceptions and the conversion of
 * outgoing messages. Not a class of the real library.
 */
package com.fsck.k9.mail;

import com.fsck.k9.mail.internet.BinaryTempFileBody;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;

import jakarta.mail.Flags;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.util.SharedFileInputStream;

import org.eclipse.angus.mail.iap.BadCommandException;
import org.eclipse.angus.mail.iap.CommandFailedException;
import org.eclipse.angus.mail.smtp.SMTPAddressFailedException;
import org.eclipse.angus.mail.smtp.SMTPSendFailedException;

public final class JakartaMailSupport {

    /** Message of the exception thrown when a ProgressCallback cancels a transfer. */
    public static final String CANCELED = "Canceled";

    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;

    private JakartaMailSupport() {
    }

    /**
     * A session for one server. {@code protocol} is the Jakarta protocol name (imap, imaps, smtp,
     * smtps); STARTTLS_REQUIRED turns on required STARTTLS for it.
     */
    public static Session createSession(String protocol, ServerSettings settings, Properties extra) {
        Properties props = new Properties();
        String prefix = "mail." + protocol + ".";
        props.setProperty(prefix + "host", settings.host);
        props.setProperty(prefix + "port", Integer.toString(settings.port));
        props.setProperty(prefix + "connectiontimeout", Integer.toString(CONNECT_TIMEOUT_MS));
        props.setProperty(prefix + "timeout", Integer.toString(READ_TIMEOUT_MS));
        if (settings.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED) {
            props.setProperty(prefix + "starttls.enable", "true");
            props.setProperty(prefix + "starttls.required", "true");
        }
        if (settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED) {
            props.setProperty(prefix + "ssl.enable", "true");
        }
        if (settings.authenticationType == AuthType.CRAM_MD5) {
            props.setProperty(prefix + "auth.mechanisms", "CRAM-MD5");
        }
        if (extra != null) {
            props.putAll(extra);
        }
        Session session = Session.getInstance(props);
        session.setDebug(K9MailLib.isDebug());
        return session;
    }

    /** Checks that the settings name a login this stand-in can make. */
    public static void checkAuthType(ServerSettings settings) throws MessagingException {
        if (settings.authenticationType == AuthType.EXTERNAL) {
            throw new MessagingException("Client certificate login is not supported", true, null);
        }
    }

    /**
     * The library's exception for a Jakarta one. A refused login becomes an
     * AuthenticationFailedException without cause; a refusal by the server (IMAP NO/BAD, SMTP
     * 5xx) is marked permanent; I/O failures keep their cause chain.
     */
    public static MessagingException convert(jakarta.mail.MessagingException e) {
        if (e instanceof jakarta.mail.AuthenticationFailedException) {
            return new AuthenticationFailedException(e.getMessage());
        }
        return new MessagingException(e.getMessage(), isPermanent(e), e);
    }

    private static boolean isPermanent(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof CommandFailedException || t instanceof BadCommandException
                    || t instanceof jakarta.mail.FolderNotFoundException) {
                return true;
            }
            if (t instanceof SMTPSendFailedException) {
                return ((SMTPSendFailedException) t).getReturnCode() >= 500;
            }
            if (t instanceof SMTPAddressFailedException) {
                return ((SMTPAddressFailedException) t).getReturnCode() >= 500;
            }
            if (t instanceof SendFailedException && t.getCause() == null) {
                return true;
            }
            if (t instanceof IOException) {
                return false;
            }
        }
        return false;
    }

    public static Flags toJakartaFlags(Set<Flag> flags) {
        Flags result = new Flags();
        for (Flag flag : flags) {
            result.add(toJakartaFlag(flag));
        }
        return result;
    }

    public static Flags.Flag toJakartaFlag(Flag flag) {
        switch (flag) {
            case SEEN:
                return Flags.Flag.SEEN;
            case FLAGGED:
                return Flags.Flag.FLAGGED;
            case ANSWERED:
                return Flags.Flag.ANSWERED;
            case DELETED:
                return Flags.Flag.DELETED;
            default:
                throw new IllegalArgumentException(flag.name());
        }
    }

    /** Sets the message's flags to the server's. */
    public static void copyFlags(Flags flags, Message message) {
        for (Flag flag : Flag.values()) {
            message.setFlag(flag, flags.contains(toJakartaFlag(flag)));
        }
    }

    /**
     * Writes the message to a temporary file and parses it back as a Jakarta message, whose
     * flags are the message's. Call {@link OutgoingMessage#dispose()} when done with it.
     */
    public static OutgoingMessage toOutgoingMessage(Session session, Message message, ProgressCallback callback)
            throws MessagingException {
        File file = null;
        try {
            file = BinaryTempFileBody.createTempFile("out");
            OutputStream out = new BufferedOutputStream(new java.io.FileOutputStream(file));
            try {
                message.writeTo(out);
            } finally {
                out.close();
            }
            OutgoingMessage result = new OutgoingMessage(session, file, callback);
            result.setFlags(toJakartaFlags(message.getFlags()), true);
            return result;
        } catch (IOException e) {
            if (file != null) {
                file.delete();
            }
            throw new MessagingException("Could not write the message", e);
        } catch (jakarta.mail.MessagingException e) {
            if (file != null) {
                file.delete();
            }
            throw convert(e);
        }
    }

    /**
     * A message written out by this library, read back by Jakarta Mail from its file. Writing it
     * (SMTP DATA, IMAP APPEND) reports progress to the callback and stops when it is canceled.
     */
    public static class OutgoingMessage extends jakarta.mail.internet.MimeMessage {

        private final File mFile;
        private final SharedFileInputStream mInput;
        private final ProgressCallback mCallback;

        OutgoingMessage(Session session, File file, ProgressCallback callback)
                throws IOException, jakarta.mail.MessagingException {
            this(session, file, new SharedFileInputStream(file), callback);
        }

        private OutgoingMessage(Session session, File file, SharedFileInputStream input,
                                ProgressCallback callback) throws jakarta.mail.MessagingException {
            super(session, input);
            mFile = file;
            mInput = input;
            mCallback = callback;
        }

        @Override
        public void writeTo(OutputStream os, String[] ignoreList) throws IOException, jakarta.mail.MessagingException {
            if (mCallback == null) {
                super.writeTo(os, ignoreList);
            } else {
                ProgressOutputStream progress = new ProgressOutputStream(os, mFile.length(), mCallback);
                super.writeTo(progress, ignoreList);
                progress.flush();
            }
        }

        /** Frees the file behind the message. */
        public void dispose() {
            try {
                mInput.close();
            } catch (IOException e) {
                // Nothing more to do; the file is deleted below
            }
            mFile.delete();
        }
    }

    /** Counts bytes against a total, reports whole percents and honours cancelation. */
    private static class ProgressOutputStream extends FilterOutputStream {

        private final long mTotal;
        private final ProgressCallback mCallback;
        private long mWritten;
        private int mLastPercent = -1;

        ProgressOutputStream(OutputStream out, long total, ProgressCallback callback) {
            super(out);
            mTotal = total;
            mCallback = callback;
        }

        @Override
        public void write(int b) throws IOException {
            check();
            out.write(b);
            advance(1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            check();
            out.write(b, off, len);
            advance(len);
        }

        private void check() throws IOException {
            if (mCallback.isCanceled()) {
                throw new IOException(CANCELED);
            }
        }

        private void advance(int n) {
            mWritten += n;
            if (mTotal > 0) {
                int percent = (int) Math.min(100, mWritten * 100 / mTotal);
                if (percent != mLastPercent) {
                    mLastPercent = percent;
                    mCallback.onProgress(percent);
                }
            }
        }
    }
}
