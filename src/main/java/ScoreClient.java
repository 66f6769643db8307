/*
 * Runs a background thread that sends one HTTP GET at a time to a score server and writes the
 * parsed reply into static fields of RankingScreen. A caller fills request through prepareRequest,
 * and run polls every 80 ms for it. fetch then connects, reads the whole body, extracts tagged
 * sections, and updates page numbers, records, rank text or errorCode. The static state field
 * marks progress: 1 while connecting, 2 while reading, 3 once a body is read and 4 when the
 * request is finished. request is cleared only when retryCount reaches zero, and setting running
 * to false ends the thread at its next poll.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreClient extends Thread {
    /**
     * The thread starts inside the constructor, so the worker is already polling before any
     * request is prepared; retryCount starts at 2.
     */
    public ScoreClient() {
        response = null;
        request = null;
        requestType = -1;
        host = "scoring.example";
        baseUrl = "http://";
        connection = null;
        running = true;
        retryCount = 2;
        start();
    }

    public final void run() // Thread方法
    {
        // The outer loop body runs only once, because the break after the inner while leaves it as
        // soon as running is false.
        do {
            while (running) {
                do {
                    Thread.yield(); // Thread方法，将本线程的运行权释放给其他线程
                    try {
                        sleep(80L); // Thread方法，让当前运行线程休眠一段时间
                    } catch (InterruptedException interruptedexception) {
                        interruptedexception.printStackTrace();
                    }
                    if (!running) {
                        return;
                    }
                } while (request == null);
                try {
                    // Exceptions from fetch are only printed and the loop continues, so one failed
                    // request does not stop the worker.
                    fetch();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            break;

        } while (true);
    }

    /**
     * 发送当前请求并处理服务器响应
     * 
     * @throws Exception
     */
    private void fetch() throws Exception {
        input = null;
        boolean responded = false;
        try {
            state = 1;
            // Each fetch uses one try, and parseResult uses another after a reply with a SUCCESS
            // tag. With retryCount at 2, a well-formed reply therefore finishes the request after
            // one fetch, while a 200 reply without that tag leaves 1 and run fetches again.
            retryCount--;
            // The direct path puts baseUrl before the whole encoded request, which already starts
            // with the host.
            if (useDirectHost) {
                connection = (HttpConnection) Connector.open(
                        (new StringBuffer()).append(baseUrl)
                                .append(request).toString(), Connector.READ, true);
            } else {
            	// 经代理网关连接，并在请求头中指定目标主机
                connection = (HttpConnection) Connector.open(
                        (new StringBuffer())
                                .append("http://")
                                .append("10")
                                .append(".")
                                .append("0")
                                .append(".")
                                .append("0")
                                .append(".")
                                .append("172")
                                .append(":")
                                .append("80")
                                .append("/")
                                .append(
                                        request.substring(16))
                                .toString(), Connector.READ, true);
                // With the 15-character default host, substring(16) in the gateway URL drops the
                // host and the slash after it and keeps the path from integral/ onward; this
                // header then carries the host instead.
                connection.setRequestProperty("X-Online-Host", host);
            }

            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "close");

            // Any status other than 200 ends the request at once by zeroing retryCount, and
            // errorCode is set to 1.
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                responded = true;
                input = connection.openDataInputStream();
                readResponse();
            } else {
                retryCount = 0;
                response = null;
                RankingScreen.errorCode = 1;
            }
        } catch (UnsupportedEncodingException ex) {
            // This handler sits before the general one because UnsupportedEncodingException is
            // itself an IOException; here it can come from decoding the body as UTF-8.
            retryCount = 0;
            response = null;
            RankingScreen.errorCode = 3; // 编码不支持
        } catch (Exception exception) {
            response = null;
            retryCount = 0;
            // responded shows whether the failure came after a 200 reply, that is, while reading
            // or parsing the body.
            if (!responded) {
                RankingScreen.errorCode = 1; // 联网失败错误信息
            } else {
                RankingScreen.errorCode = 2; // 无法解析错误信息
            }
        } finally {
            // The finally block runs on every path, so a request is dropped after its last try
            // whatever the outcome.
            if (retryCount <= 0) {
                state = 4;
                request = null;
                retryCount = 0;
            }
            // The stream and the connection are closed in separate try blocks so that a failure
            // closing one still lets the other close.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception exception1) {
            }
            input = null;

            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception exception2) {
            }
            connection = null;
        }
    }

    public final void prepareRequest(byte type) {
        // Setting request, which happens last, is what hands the job to the worker thread; the
        // string has no scheme and starts with the host, then /integral/, then parameters read
        // from RankingScreen.
        requestType = type;
        String url0 = (new StringBuffer()).append(host).append("/integral/").toString();
        String url1 = null;
        switch (requestType) {
       
            case 0: // 上传分数
                // Type 0 sends the score with name and phone, and type 1 asks for one page of the
                // table; only the name and phone values go through escapeParam, so an & or =
                // inside them cannot start a new parameter.
                url1 = (new StringBuffer()).append(url0).append(
                        "?type=upload").append("&realname=").append(
                        escapeParam(RankingScreen.userName)).append("&gameid=").append(
                        RankingScreen.recordStoreName).append("&cmode=").append(
                        RankingScreen.gameMode).append("&integral=").append(
                        RankingScreen.points).append("&pagesize=").append(
                        RankingScreen.rowsPerPage).append("&proid=").append(
                       RankingScreen.userId).append("&mobile=").append(escapeParam(RankingScreen.phoneInput))
                        .toString();
                break;
            case 1: // 查询分数
                url1 = (new StringBuffer()).append(url0).append(
                        "?type=query").append("&gameid=").append(
                        RankingScreen.recordStoreName).append("&pagesize=").append(
                        RankingScreen.rowsPerPage).append("&page=").append(
                        RankingScreen.pageIndex).append("&mobile=").append(escapeParam(RankingScreen.phoneInput))
                        .toString();
                break;
            default: // 错误
            	break;
        }

        // 对整个请求串做 URL 编码
        request = urlEncode(url1);
    }

    /**
     * 转义参数值中的保留字符，避免破坏或篡改请求参数
     * @param value 参数值
     * @return 转义后的参数值；value 为 null 时返回 null
     */
    private static String escapeParam(String value) {
        if (value == null) {
            return null;
        }
        // Percent-encodes only the listed reserved characters, so "a b&c" becomes "a%20b%26c".
        // Other characters, including non-ASCII ones, pass through and are encoded later by
        // urlEncode, which keeps the new % sequences because they are ASCII.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '%': buffer.append("%25"); break;
                case '&': buffer.append("%26"); break;
                case '=': buffer.append("%3D"); break;
                case '#': buffer.append("%23"); break;
                case '+': buffer.append("%2B"); break;
                case '?': buffer.append("%3F"); break;
                case ' ': buffer.append("%20"); break;
                default: buffer.append(c); break;
            }
        }
        return buffer.toString();
    }

    private static String readUtf(byte[] data) {
        int i = data.length;
        // Prefixes the data with its length as two big-endian bytes, the form
        // DataInputStream.readUTF expects; for 300 bytes the prefix is 0x01, 0x2C. Any decoding
        // error gives null.
        byte utf[] = new byte[i + 2];
        utf[0] = (byte) (i >> 8);
        utf[1] = (byte) i;
        System.arraycopy(data, 0, utf, 2, i);
        try {
            ByteArrayInputStream byteInput = new ByteArrayInputStream(
                    utf);
            DataInputStream dataInput = new DataInputStream(
                    byteInput);
            return dataInput.readUTF();
        } catch (IOException ioexception) {
        }
        return null;
    }

    /**
     *
     * 将一个 UTF-16 字符编码为 UTF-8 字节序列
     * @param Msb 高字节
     * @param Lsb 低字节
     * @return Utf-8编码后的字节数组
     */
    private static byte[] encodeUtf8Char(byte Msb, byte Lsb) {	
        // The caller passes the high byte first. For example, U+4E2D as Msb 0x4E and Lsb 0x2D
        // takes the three-byte branch and gives E4 B8 AD, and U+00E9 takes the two-byte branch and
        // gives C3 A9.
        byte encodedValue[];	// UTF下的码字序列 
        // 0x0000 - 0x007F
        if (Msb == 0 && (Lsb & 0x80) == 0) {
            encodedValue = new byte[1]; 	// 2Byte -> 1Byte
            encodedValue[0] = Lsb;
        }
        // 0x0080 - 0x07FF
        else if ((Msb & 0xf8) == 0) {
            encodedValue = new byte[2]; //2Byte -> 2Byte
            encodedValue[0] = (byte) (0xc0 | (Msb & 0x7) << 2
                    | (Lsb & 0xc0) >> 6);
            encodedValue[1] = (byte) (0x80 |(Lsb & 0x3f) );
        }else{
        	encodedValue = new byte[3]; //2Byte -> 3Byte
            encodedValue[0] = (byte) (0xe0 | (Msb & 0xf0) >>4);		  // 高字节的高4位
            encodedValue[1] = (byte) (0x80 | (Msb & 0xf ) <<2 | (Lsb & 0xc0) >> 6); // 高字节低4位与低字节高2位
            encodedValue[2] = (byte) (0x80 | (Lsb & 0x3f)); // 低字节低6位
        }
        return encodedValue;
    }
    
    /**
     * 将字符串按小端模式转为 UTF-16 字节
     * @param s
     * @return 每个字符两个字节，低字节在前
     */
    private static byte[] toUtf16Bytes(String s) {
        // For example, "A" gives 0x41, 0x00; urlEncode reads each pair back with the high byte at
        // i+1 and the low byte at i.
        int i = s.length();
        byte bytes[] = new byte[i << 1];
        int j = 0;
        for (int k = 0; k < i; k++) {
            char c = s.charAt(k);
            bytes[j++] = (byte) (c & 0xff); // 小端模式，低字节在前
            bytes[j++] = (byte) (c >> 8); //高字节在后
        }
        return bytes;
    }

    /**
     * URL 编码：ASCII 字符原样保留，其余字符按 UTF-8 字节写成 %XX 序列。
     *
     * @param rawString
     * @return 编码后的字符串；出错时返回已编码的部分
     */
    private static String urlEncode(String rawString) {
        String convertedString = "";
        String substring = null;
        int hexLength = 0;
        try {
            byte utf16[] = null;
            // utf8 chooses between the platform's UTF-8 encoder and the hand-built one in
            // encodeUtf8Char; a null rawString throws inside the try, so an empty string is
            // returned.
            if (utf8) {
                byte utf8Bytes[] = rawString.getBytes("UTF-8");
                int k = utf8Bytes.length;
                for (int l = 0; l < k; l++) {
                    // Bytes below 0x80 are copied as characters, so letters, digits and the / ? &
                    // = % already in the request stay as they are.
                    if ((utf8Bytes[l] & 0x80) == 0) {
                        convertedString = (new StringBuffer())
                                .append(convertedString).append(
                                        (char) utf8Bytes[l]).toString();
                    } else {
                        // Every non-ASCII byte is negative as a Java byte, so toHexString gives
                        // eight digits, such as ffffffe4 for 0xE4, and only the last two are kept;
                        // the digits come out in lowercase.
                        substring = Integer.toHexString(utf8Bytes[l]);
                        hexLength = substring.length();
                        if (hexLength > 2) {
                            substring = substring.substring(hexLength - 2, hexLength);
                        }
                        convertedString = (new StringBuffer()).append(convertedString).append("%").append(substring).toString();
                    }
                }
            } else {
                utf16 = toUtf16Bytes(rawString);
                int byteLength = utf16.length;
                // Steps two bytes at a time, one UTF-16 unit per step; a one-byte result is ASCII
                // and is copied, and any longer result is written as one %XX per byte.
                for (int i = 0; i < byteLength; i = i + 2) {
                    byte[] hex = encodeUtf8Char(utf16[i+1], utf16[i]);
                    if(hex.length != 1){
                        for(int j =0; j < hex.length ; j++){
                            substring = Integer.toHexString(hex[j]);
                            hexLength = substring.length();
                            if (hexLength > 2) {
                                substring = substring.substring(hexLength - 2, hexLength);
                            }
                            convertedString = (new StringBuffer()).append(convertedString).append("%").append(substring).toString();
                        }
                    }else{
                         //ASCII码直接传递
                        convertedString = (new StringBuffer()).append(convertedString).append((char)hex[0]).toString();
                    }
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return convertedString;
    }

    private void readResponse() throws Exception {
        int ch;
        // Skips the read while an earlier reply is still held; response is cleared at the end of
        // each read, so the next fetch parses afresh.
        if (response != null) {
            return;
        }
        state = 2;
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        // Reads one byte at a time until the end of the stream, so the whole body is in memory
        // before it is decoded.
        while ((ch = input.read()) != -1) {
            byteOutput.write(ch);
        }
        byte[] data = byteOutput.toByteArray();
        String text = null;
        if (utf8) {
            text = new String(data, "UTF-8");
        } else {
            text = readUtf(data);
        }
        if (text == null) {
            response = null;
            return;
        }
        // parseResult and extractTag read from this field, so it must be set before parseResult is
        // called.
        response = text.trim();
        state = 3;
        parseResult();
        // parseResult may have used the last try; state 4 then marks the request finished, and
        // fetch's finally block clears it.
        if (retryCount <= 0) {
            state = 4;
        }
        try {
            byteOutput.close();
        } catch (Exception exception) {
        }
        response = null;
    }

    private void parseResult()
    {
        String success = extractTag("<SUCCESS>", "</SUCCESS>");
        // Without a SUCCESS tag the reply is ignored and retryCount keeps its value, so fetch is
        // repeated while tries remain.
        if (success == null) // 解析失败
        {
            return;
        }
        retryCount--;
        // A non-numeric value throws here, and fetch then reports errorCode 2 because the response
        // code was already 200.
        int result = Integer.parseInt(success);
        if (result == 0) // 查询失败
        {
            RankingScreen.errorCode = 2;
            return;
        }
        String highScores = extractTag("<HIGHSCORE>", "</HIGHSCORE>"); // 匹配HIGHSCORE
        // Each section is handled only when its closing tag is found, so either one may be missing
        // from a reply.
        if (highScores != null) // 匹配成功
        {
            parseHighScores(highScores); // 解析分数表
        }
        String place = extractTag("<YOURPLACE>", "</YOURPLACE>"); // 匹配YOURPLACE
        if (place != null) {
            parsePlace(place); // 排名信息
        }
    }

    private void parseHighScores(String table) {
        int i = 0;
        // Splitting "1|5$Tom|900$Ann|800" sets pageIndex 1 and pageCount 5 and appends
        // {"Tom","900"} and {"Ann","800"}; records is only added to here, never cleared.
        String parts[] = split(table, "$"); // 第一段为分页信息，其余为各条记录
        for (i = 0; i < parts.length; i++) {
            if (i == 0) {
                String page[] = split(parts[i], "|");
                RankingScreen.pageIndex = Integer.parseInt(page[0]);
                RankingScreen.pageCount = Integer.parseInt(page[1]);
            } else {
                String record[] = split(parts[i], "|");
                RankingScreen.records.addElement(record);
            }
        }

    }

    private void parsePlace(String place) {
        // A blank section leaves rankText as it was; otherwise only the first |-separated field
        // goes into the rank sentence.
        if (place.trim().equals("")) {
            return;
        }
        String parts[] = split(place, "|");
              
        RankingScreen.rankText =  (new StringBuffer()).append("您在网上的排名为第").append(parts[0]).append("名").toString();
    }

    private String extractTag(String openTag, String closeTag) {
        // Takes the text between the end of the first opening tag and the start of the first
        // closing tag; a missing closing tag gives null.
        int i = response.indexOf(openTag) + openTag.length();
        int j = response.indexOf(closeTag);
        if (j == -1) {
            return null;
        }
        return response.substring(i, j);
    }

    private static String[] split(String text, String separator) {
        Vector vector = new Vector();
        int i = 0;
        int i1 = 0;
        do {
            // The separator is matched as plain text with indexOf, so "$" and "|" have no special
            // meaning. Empty pieces are kept, so "a||b" gives a, an empty string and b, and text
            // without the separator gives a one-element array.
            if ((i1 = text.indexOf(separator, i)) < 0) {
                break;
            }
            vector.addElement(text.substring(i, i1));
            i = i1 + separator.length();
        } while (true);
        vector.addElement(text.substring(i, text.length()));
        String parts[] = new String[vector.size()];
        for (int j = 0; j < parts.length; j++) {
            parts[j] = (String) vector.elementAt(j);
        }

        return parts;
    }

    /**
     * Holds the trimmed body only while readResponse runs.
     */
    private String              response; // 服务器反馈信息
    /**
     * A non-null value means a job is pending; the worker thread reads it, and fetch clears it
     * when the last try is used.
     */
    public String               request; // 请求
    public byte                 requestType; // 请求的类型
    /**
     * When true, requests go straight to baseUrl plus the host; otherwise fetch sends them through
     * its fixed gateway address with an X-Online-Host header.
     */
    public static boolean       useDirectHost;
    /**
     * Chooses the charset path in both urlEncode and readResponse.
     */
    public static boolean       utf8;
    public String               host; // 服务器域名
    public String               baseUrl; // HTTP协议
    public DataInputStream      input;
    public HttpConnection       connection;
    public boolean              running;
    /**
     * Tries left for the current request; fetch and parseResult each decrement it.
     */
    public int                  retryCount;
    /**
     * Static, so its progress values 1 to 4 are shared by all instances.
     */
    public static int           state; // 状态

}
