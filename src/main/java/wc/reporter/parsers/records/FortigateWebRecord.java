/*
 * Lombok's @Data builds the accessors, equals, hashCode and toString. As a RecordInfo, it always
 * names itself FortigateWebRecord and reports its type field as the device log type.
 */
package wc.reporter.parsers.records;

import java.time.ZonedDateTime;

import lombok.Data;
import unnamed.RecordInfo;
import wc.reporter.parsers.configuration.tokens.BaseToken;

/**
 * One FortiGate web-filter or traffic log line; rcvdbytes starts at 0, so a line without bytes
 * still gives a byte difference.
 */
@Data
public class FortigateWebRecord implements RecordInfo {

    private String source;
    private String configId;
    private String type;
    private ZonedDateTime datetime;
    private String ipAddress;
    private String user;
    private String sessionid;
    private String category;
    /**
     * Primitive, so a line without a source port reads as 0, not null.
     */
    private int sourceport;
    private String protocol;
    private String url;
    private String resultcode;
    private BaseToken.ResultType result;
    private String domain;
    /**
     * A boxed Long set to 0L, so it reads 0 until a setter puts in another value or null.
     */
    private Long rcvdbytes = 0L;
    private String useragent;

    @Override
    public String getRecordName() {
        return "FortigateWebRecord";
    }

    @Override
    public String getDeviceLogType() {
        return type;
    }
}
