/*
 * Builds a log file name as name_UID_code_yyyyMMddHHmm_seq.log. The three configured parts are
 * read once when the class loads, and the timestamp and sequence are taken fresh on every call.
 */
package com.taldatra.psm.log.generator.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PathUtil {
    
    // 공통으로 사용되기 때문에 Constant로 선언

    private final static String ezLogFilename = EzPropertieUtil.getProperty("ez.log.file.name");
    private final static String systemUID = EzPropertieUtil.getSystemUID();
    private final static String ezSystemCode = EzPropertieUtil.getProperty("ez.system.code");
    
    public static String getFileName()
    {
    	StringBuilder sb = new StringBuilder();
        sb.append(ezLogFilename);
        sb.append("_");
        sb.append(systemUID);
        sb.append("_");
        sb.append(ezSystemCode);
        sb.append("_");
        // Minute resolution: two names made within the same minute differ only by the sequence.
        sb.append(new SimpleDateFormat("yyyyMMddHHmm").format(new Date()));
        sb.append("_");
        sb.append(EzLogSequence.getObjLogSeq());
        sb.append(".log");
        
        return sb.toString();
    }
}
