package com.cytevia.music.lyric2;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.cytevia.music.model.Music;
import com.cytevia.music.model.NamedItem;
import com.cytevia.music.model.Sentence;
import com.cytevia.music.network2.Base64ContentParser;
import com.cytevia.music.network2.BaseRequest;
import com.cytevia.music.network2.LyricsParser;
import com.cytevia.music.network2.PlainTextRequest;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.FileTextUtils;
import com.cytevia.music.util.StorageUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * Finds lyrics for one song in this order: a sidecar .lrc, the lyric directory, then the network.
 * Reading and parsing run on new threads, so onLyric may arrive off the main thread.
 */
public final class LyricLoader{
    private Music songInfo;
    private LyricListener listener;

    private String artist;
    private String title;
    private String displayName;

    public LyricLoader(LyricListener listener){
        this.listener = listener;
    }

    public final void load(final Context context, Music songInfo){
        if(songInfo == null){
            return;
        }
        this.songInfo = songInfo;
        this.artist = orUnknown(songInfo.artist);
        this.title = orUnknown(songInfo.title);
        // An "<unknown>" artist is left out of the display name, which is also the cached lyric
        // file name.
        if("<unknown>".equals(artist)){
            displayName = title;
        }else {
            displayName = title + " - " + artist;
        }

        final String data = songInfo.data;
        final String name = displayName;

        String path = null;
        int lastSeparator = -1;
        // Data starting with "http" gets no sidecar. Otherwise the extension is swapped, e.g.
        // "/a/song.mp3" becomes "/a/song.lrc".
        if(data != null && !data.startsWith("http")){
            lastSeparator = data.lastIndexOf(".");
        }
        if(lastSeparator != -1){
            path = data.substring(0, lastSeparator) + ".lrc";
            File file = new File(path);
            if(!file.exists()){
                path = null;
            }
        }
        if(path == null && !TextUtils.isEmpty(name)){
            File file = new File(StorageUtils.lyricPath, name);
            // The canonical check keeps a display name holding path parts such as ".." from
            // resolving outside the lyric directory.
            if(file.exists() && isInLyricDir(file)){
                path = file.getPath();
            }
        }

        if(path == null){
            if(AppUtils.isNetworkConnected(context)){
                if(!TextUtils.isEmpty(songInfo.lrc)){
                    loadRemote(new PlainTextRequest(), songInfo.lrc);
                }else {
                    String keyword = "<unknown>".equals(artist) ? title : title + " " + artist;
                    searchLyric(keyword);
                }
            }else{
                // When offline there is no lyric to find, which is reported at once.
                notifyNoLyric();
            }
        }else{
            final String filePath = path;
            new Thread(()->readAndParse(filePath)).start();
        }
    }

    private void loadRemote(BaseRequest<String, String> request, String url){
        request.load(this::loadLocalLyric, url);
    }

    /**
     * Null text means the download failed. Any other text is saved and parsed on a new thread.
     */
    private void loadLocalLyric(String task){
        if(task != null) {
            new Thread(()->saveLyricFile(task)).start();
        }else{
            notifyNoLyric();
        }
    }

    private void notifyLyric(String lyricText, List<Sentence> sentences){
        if(listener != null){
            listener.onLyric(songInfo, lyricText, sentences);
        }
    }

    private void saveLyricFile(String task){
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        String name = displayName;
        String lyricText = task;
        File lyricFile = new File(StorageUtils.lyricPath + name);
        // Text is written only when non-empty and inside the lyric directory. The listener is
        // notified either way, even if the write failed.
        if(!TextUtils.isEmpty(lyricText) && isInLyricDir(lyricFile)) {
            StorageUtils.ensureDirectory(StorageUtils.lyricPath);
            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(lyricFile), "utf-8"));
                bw.write(lyricText);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bw != null) {
                        bw.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        notifyLyric(lyricText, LyricParser.parseLyric(lyricText));
    }

    private void readAndParse(String filePath){
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        String lyricText = FileTextUtils.readTextFile(filePath);
        notifyLyric(lyricText, LyricParser.parseLyric(lyricText));
    }

    private void notifyNoLyric(){
        if(listener != null){
            listener.onLyric(songInfo, null, null);
        }
    }

    private void searchLyric(final String keyword){
        LyricsParser parser = new LyricsParser();
        parser.load((content) -> onSearchResult(keyword, content), parser.search(keyword, songInfo.duration));
    }

    private void onSearchResult(String keyword, List<NamedItem> content){
        // Only the first search result is used. Its url is the request argument for
        // Base64ContentParser.
        if(content != null && content.size() > 0){
            loadRemote(new Base64ContentParser(), content.get(0).url);
        }else{
            // There is one fallback search by title alone. When the keyword already was the title
            // (unknown artist), no second search is made.
            if(!keyword.equals(title)){
                searchLyric(title);
            }else{
                notifyNoLyric();
            }
        }
    }

    /**
     * Rebuilds the display name the same way load does, so any song with the same title and artist
     * matches.
     */
    public final boolean matches(Music info){
        if(info == null){
            return false;
        }
        String artist = orUnknown(info.artist);
        String title = orUnknown(info.title);
        String displayName;
        if("<unknown>".equals(artist)){
            displayName = title;
        }else {
            displayName = title + " - " + artist;
        }
        return displayName.equals(this.displayName);
    }

    private static boolean isInLyricDir(File file){
        try {
            String dir = new File(StorageUtils.lyricPath).getCanonicalPath();
            // The trailing separator stops a sibling such as "/x/lrc2" from passing a prefix check
            // against "/x/lrc".
            if(!dir.endsWith(File.separator)){
                dir = dir + File.separator;
            }
            return file.getCanonicalPath().startsWith(dir);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Null, empty or whitespace-only strings become "<unknown>".
     */
    private static String orUnknown(String s){
        if(TextUtils.isEmpty(s) || (!TextUtils.isEmpty(s) && s.trim().equals(""))){
            s = "<unknown>";
        }
        return s;
    }

    public interface LyricListener{

        void onLyric(Music music, String lyricText, List<Sentence> sentences);
    }
}
