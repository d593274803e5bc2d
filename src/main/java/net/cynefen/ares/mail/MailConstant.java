/*
 * Checks whether a file name or URL ends in one of a fixed set of extensions, covering text,
 * office, PDF, image, source and archive types. The set is filled once in the static initializer
 * and afterwards only read.
 */
package net.cynefen.ares.mail;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class MailConstant {
    private static final Set< String> SUPPORTED_FILE_TYPES = new HashSet< String>();

    static {
        SUPPORTED_FILE_TYPES.add( "txt" );
        SUPPORTED_FILE_TYPES.add( "htm" );
        SUPPORTED_FILE_TYPES.add( "html" );
        SUPPORTED_FILE_TYPES.add( "doc" );
        SUPPORTED_FILE_TYPES.add( "docx" );
        SUPPORTED_FILE_TYPES.add( "ppt" );
        SUPPORTED_FILE_TYPES.add( "pptx" );
        SUPPORTED_FILE_TYPES.add( "xls" );
        SUPPORTED_FILE_TYPES.add( "xlsx" );
        SUPPORTED_FILE_TYPES.add( "pdf" );
        SUPPORTED_FILE_TYPES.add( "jpg" );
        SUPPORTED_FILE_TYPES.add( "png" );
        SUPPORTED_FILE_TYPES.add( "bmp" );
        SUPPORTED_FILE_TYPES.add( "gif" );
        SUPPORTED_FILE_TYPES.add( "java" );
        SUPPORTED_FILE_TYPES.add( "jsp" );
        SUPPORTED_FILE_TYPES.add( "js" );
        SUPPORTED_FILE_TYPES.add( "c" );
        SUPPORTED_FILE_TYPES.add( "cpp" );
        SUPPORTED_FILE_TYPES.add( "h" );
        SUPPORTED_FILE_TYPES.add( "hpp" );
        SUPPORTED_FILE_TYPES.add( "cs" );
        SUPPORTED_FILE_TYPES.add( "sh" );
        SUPPORTED_FILE_TYPES.add( "css" );
        SUPPORTED_FILE_TYPES.add( "rar" );
        SUPPORTED_FILE_TYPES.add( "zip" );
    }

    /**
     * Null or blank input returns false. Otherwise the part after the last dot is lower-cased
     * before the lookup, so "Report.PDF" gives "pdf" and true. A name with no dot matches nothing,
     * and "a.pdf?x=1" gives "pdf?x=1", which also fails.
     */
    public static boolean isSupportedFileType( String hintUrl ){
		if (StringUtils.isBlank( hintUrl )) {
			return false;
		}

        String extName = FilenameUtils.getExtension( hintUrl ).toLowerCase();
        return SUPPORTED_FILE_TYPES.contains( extName );
    }
}
