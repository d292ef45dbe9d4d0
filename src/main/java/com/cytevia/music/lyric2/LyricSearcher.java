/*
 * Finds, by binary search, the sentence shown at a playback time and when the next one starts, and
 * leaves the answer in public fields for the caller to read after search().
 */
package com.cytevia.music.lyric2;

import com.cytevia.music.model.Sentence;

import java.util.List;

public final class LyricSearcher {
    /**
     * Index of the sentence whose interval holds time; also 0 when time is before the first start.
     */
    public int hitPos;
    public int time;
    /**
     * Start of the following sentence, or Integer.MAX_VALUE when the hit is the last sentence.
     */
    public int nextTime;
    /**
     * Loop rounds taken by the last search.
     */
    public int searchTimes;

    //二分查找 timestamp 所在的歌词行及下一行的开始时间
    public final void search(List<Sentence> sentences, int timestamp) {
        // The list must be sorted by startTime. With starts 0, 1000, 2000, 3000 and timestamp
        // 2500, indexes 1 and then 2 are probed, giving hitPos 2, nextTime 3000 and searchTimes 2;
        // a null or empty list leaves every field at 0.
        reset();
        if(sentences == null || sentences.size() <= 0){
            return;
        }
        time = timestamp;
        int low = 0;
        int hight = sentences.size() -1;
        while(true) {
            searchTimes ++;
            int current = (low + hight) >>> 1;
            int currentTime = sentences.get(current).startTime;
            if (timestamp < currentTime){
                hight = current -1;
                // Once high moves down, a timestamp at or after that line's start lies between it
                // and the probed line, so that line is the hit.
                if(hight >= 0 && timestamp >= sentences.get(hight).startTime){
                    hitPos = hight;
                    nextTime = sentences.get(current).startTime;
                    break;
                }else if(current == 0){
                    hitPos = current;
                    if(current < sentences.size() -1){
                        nextTime = sentences.get(current + 1).startTime;
                        break;
                    }else{
                        nextTime = Integer.MAX_VALUE;
                        break;
                    }
                }
            }else if(current < sentences.size() -1 && timestamp < sentences.get(current + 1).startTime){
                hitPos = current;
                nextTime = sentences.get(current + 1).startTime;
                break;
            }else if(current == sentences.size() - 1){
                hitPos = current;
                nextTime = Integer.MAX_VALUE;
                break;
            }else{
                low = current +1;
            }
            if(low > hight){
                break;
            }
        }
    }
    /**
     * search() calls this first, so no value from an earlier search survives.
     */
    public final void reset(){
        hitPos = 0;
        time = 0;
        nextTime = 0;
        searchTimes = 0;
    }

    @Override
    public final String toString() {
        return "{hitPos=" + hitPos
                + ", time=" + time
                + ", nextTime=" + nextTime
                + ", searchTimes=" + searchTimes + "}";
    }
}
