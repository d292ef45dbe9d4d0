/*
 * Turns LRC-style lyric text into a list of Sentence objects sorted by start time in milliseconds,
 * each lasting until the next line starts. It can also split lines too wide for a Paint into
 * shorter timed pieces. parseLyric feeds the text through parseStream, which reads line by line,
 * converts each bracketed time tag with parseTime and then sorts with TimeComparator.
 * splitLongLines works on the parsed list in place, so it expects sentences with non-null lyric
 * text and durations already set.
 */
package com.cytevia.music.lyric2;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.cytevia.music.model.Sentence;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LyricParser {

    public static List<Sentence> parseLyric(String lyricText){
        // Null or empty text yields null, the same result as text with too few timed lines.
        if(TextUtils.isEmpty(lyricText)){
            return null;
        }
        return parseStream(new ByteArrayInputStream(lyricText.getBytes()), "utf-8");
    }

    private static List<Sentence> parseStream(InputStream inputStream, String code){
        List<Sentence> lyricList = new ArrayList<>();
        try {
            // Only tags made of digits, colons and dots match, so metadata tags such as "[ar:...]"
            // are skipped.
            Pattern pattern = Pattern.compile("\\[([0-9:\\.]+)\\]");
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, code));
            String line = null;
            while((line = br.readLine()) != null){
                Matcher matcher = pattern.matcher(line);
                // A line with several tags, as "[00:01.00][00:10.00]Hello", gives one sentence per
                // tag, all with the text after the last ']'.
                while (matcher.find()){
                    int startTime;
                    Sentence sentence = new Sentence();
                    String timeString = matcher.group();
                    timeString = timeString.substring(1, timeString.length() -1);
                    startTime = parseTime(timeString);
                    // A tag parseTime rejects is skipped, and the loop moves on to the line's next
                    // tag.
                    if(startTime != -1){
                        // A line ending in ']' holds only tags and no text, so its remaining tags
                        // are dropped.
                        if(!line.endsWith("]")){
                            String lyric = line.substring(line.lastIndexOf("]") +1);
                            sentence.startTime = startTime;
                            // Ideographic (full-width) spaces are removed after trimming.
                            sentence.lyric = lyric.trim().replace("　", "");
                            lyricList.add(sentence);
                        }else{
                            break;
                        }
                    }
                }
            }
            br.close();
            // Fewer than five timed lines count as no usable lyric. Otherwise the stable sort
            // keeps lines with equal times in file order.
            if(lyricList.size() < 5){
                lyricList = null;
            }else{
                //歌词排序
                Collections.sort(lyricList, new TimeComparator());
                //设置持续时间 duration
                for(int i = 0; i < lyricList.size() -1; i ++){
                    Sentence current = lyricList.get(i);
                    Sentence next = lyricList.get(i +1);
                    // The last sentence keeps the duration a new Sentence has, since there is no
                    // next line; equal start times give a duration of 0.
                    current.duration = next.startTime - current.startTime;
                }
                //去除无用信息
                String simpleLyric = lyricList.get(0).lyric.toLowerCase();
                if (!TextUtils.isEmpty(simpleLyric)){
                    // A first line containing any of these three markers is taken as a credit line
                    // and removed, which still leaves at least four sentences.
                    if(simpleLyric.contains("酷狗") || simpleLyric.contains("yy") || simpleLyric.contains("qq")){
                        lyricList.remove(0);
                    }
                }
            }
        }catch(Exception e){
            // After an exception the list built so far is returned as it stands: possibly
            // unsorted, shorter than five entries and without durations.
            e.printStackTrace();
        }
        return lyricList;
    }

    private static int parseTime(String timeString){
        // Stays -1 for any tag that is not two or three colon-separated numeric parts.
        int startTime = -1;
        int minute = 0;
        int second = 0;
        int millis = 0;
        try {
            String[] timeArray = timeString.split(":");
            if(timeArray.length == 2){
                minute = Integer.parseInt(timeArray[0]);
                String[] secondArray = timeArray[1].split("\\.");
                second = Integer.parseInt(secondArray[0]);
                if(secondArray.length == 2){
                    millis = Integer.parseInt(secondArray[1]);
                    // Three digits are already milliseconds: "00:01.123" gives 1123 ms, and one
                    // digit counts tenths: "00:01.5" gives 1500 ms.
                    if(secondArray[1].length() < 3){
                        millis *= secondArray[1].length() == 1 ? 100 : 10;
                    }
                }
                // Two digits count hundredths: "01:02.50" gives 60000 + 2000 + 500 = 62500 ms.
                startTime = minute * 60 * 1000 + second * 1000 + millis;
            }else if(timeArray.length == 3){
                minute = Integer.parseInt(timeArray[0]);
                second = Integer.parseInt(timeArray[1]);
                millis = Integer.parseInt(timeArray[2]);
                // In the three-part form the last part always counts as hundredths: "01:02:50"
                // gives 60000 + 2000 + 500 = 62500 ms.
                startTime = minute * 60 * 1000 + second * 1000 + millis * 10;
            }
        }catch(Exception e){
            // A tag with a non-numeric part also leaves -1.
        }
        return startTime;
    }
    /**
     * 对超过指定宽度的歌词，从其中间参照空格、逗号、句号等拆分成两行(或多行）
     */
    public static List<Sentence> splitLongLines(List<Sentence> lyricList, int maxWidth, Paint paint){
        // A null list or paint, or a negative width, returns the list untouched; otherwise the
        // list itself is changed and returned.
        if(lyricList == null || paint == null || maxWidth < 0){
            return lyricList;
        }
        Rect rect = new Rect();
        for(int i = 0; i < lyricList.size(); i++){
            Sentence splitSentence = lyricList.get(i);
            String lyric = splitSentence.lyric;
            paint.getTextBounds(lyric, 0, lyric.length(), rect);
            int lyricWidth = rect.width();
            if(lyricWidth > maxWidth){
                // The split point moves from the middle down to the nearest space, comma or dot.
                // If none lies at index 4 or above, the split happens at the middle, and a lyric
                // of length 0 or 1 has mid 0 and is never split.
                int mid = lyric.length() >>> 1;//位运算向下取整
                for(int j = mid; j > 0; j--){
                    char c = lyric.charAt(j);
                    if(c == ' ' || c == ',' || c == '.' || j < 4){
                        if(j >= 4){//分隔符位置太靠前时，仍从中间拆分
                            mid = j;
                        }
                        int startTime = splitSentence.startTime;
                        int duration = splitSentence.duration;
                        //根据拆分位置计算拆分歌词的duration
                        int firstDuration = (int) (duration * (mid * 1.0f / lyric.length()));
                        String firstLyric = lyric.substring(0, mid).trim();
                        String secondLyric = lyric.substring(mid).trim();
                        Sentence firstHalf = new Sentence();
                        firstHalf.startTime = startTime;
                        firstHalf.lyric = firstLyric;
                        firstHalf.duration = firstDuration;
                        Sentence secondHalf = new Sentence();
                        secondHalf.startTime = startTime + firstHalf.duration;
                        secondHalf.lyric = secondLyric;
                        secondHalf.duration = duration - firstHalf.duration;

                        // Replacing in place keeps the list sorted, and the rollback below makes
                        // the first half get measured again, so it is split further if still too
                        // wide.
                        lyricList.remove(i);
                        lyricList.add(i, firstHalf);
                        lyricList.add(i + 1, secondHalf);

                        //因为添加了新行，所以 i 需要回滚一行
                        i--;
                        break;
                    }
                }
            }
        }
        return lyricList;
    }

    /**
     * Orders by ascending startTime; comparing rather than subtracting keeps the sign right for
     * any int values.
     */
    static final class TimeComparator implements Comparator<Sentence>{

        @Override
        public final int compare(Sentence s0, Sentence s1) {
            if(s0.startTime < s1.startTime){
                return -1;
            }else if(s0.startTime > s1.startTime){
                return 1;
            }else{
                return 0;
            }
        }
    }
}
