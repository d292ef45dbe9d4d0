/*
 * Runs a song search for a keyword and shows the paged results in a pull-to-refresh list, then
 * hands the chosen result list to the music player. The keyword comes from the fragment arguments
 * or from the search box, where it is entered by typing, by the IME search action or by speech
 * recognition. search reads the box and loadPage starts a request for the current page.
 * onPageLoaded then replaces the list (page 1) or appends to it and advances pageNo. The refresh
 * spinner doubles as the in-flight flag: loadPage sets it, and onPageLoaded drops any result that
 * arrives after it has been cleared. Results, page and keyword survive recreation through the
 * saved-state bundle.
 */
package com.cytevia.music.search;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytevia.music.R;
import com.cytevia.music.adapter.SearchResultAdapter;
import com.cytevia.music.model.Music;
import com.cytevia.music.network2.BaseRequest;
import com.cytevia.music.network2.SearchSongParser;
import com.cytevia.music.ui.local.BaseSearchFragment;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.LocaleFormatter;
import com.cytevia.music.util.ThemeUtils;
import com.cytevia.music.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public final class SearchDetailFragment extends BaseSearchFragment implements View.OnClickListener{

    /**
     * Next page to request, starting at 1. onPageLoaded increments it after each successful page,
     * and onRefresh, an edit to other text or restored state reset or replace it.
     */
    private int pageNo = 1;
    private String keyword;
    private EditText searchEdit;
    private ImageButton voiceButton;
    private ImageButton clearButton;
    private Button loadMoreButton;
    private SearchTextWatcher textWatcher;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Most recent request. It is replaced on each loadPage and cancelled in onDestroyView.
     */
    private BaseRequest<String,List<Music>> task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so the list exists before any view callback uses it. restoreState may
        // still replace it.
        musicList = new ArrayList<>();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissPopupMenu();
        // Cancels the pending search and detaches the listeners set in onViewCreated, so the
        // destroyed views stop calling back into this fragment.
        if (task != null){
            task.cancel();
        }
        refreshLayout.setOnRefreshListener(null);
        searchEdit.removeTextChangedListener(textWatcher);
        searchEdit.setOnEditorActionListener(null);
        voiceButton.setOnClickListener(null);
        clearButton.setOnClickListener(null);
        loadMoreButton.setOnClickListener(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_search_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        listView = (ListView) view.findViewById(R.id.local_listview);
        searchEdit = (EditText) view.findViewById(R.id.search_edit);
        voiceButton = (ImageButton) view.findViewById(R.id.search_voice_btn);
        clearButton = (ImageButton) view.findViewById(R.id.search_clear);
        // The load-more footer is inflated on its own. updateFooter decides when it is attached to
        // the list.
        loadMoreButton = (Button) View.inflate(getContext(), R.layout.loading_more, null);
        view.findViewById(R.id.return_btn).setOnClickListener(v -> onBackClick(v));
        initView(view);
        voiceButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        loadMoreButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        textWatcher = new SearchTextWatcher();
        SearchEditorActionListener listener = new SearchEditorActionListener();
        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnEditorActionListener(listener);

        refreshLayout.setColorSchemeColors(ThemeUtils.getCachedThemeColor(getActivity()));
        refreshLayout.setOnRefreshListener(() -> onRefresh());

        // A non-empty keyword, as sent by SearchFragment, starts a search unless restored results
        // exist. With no keyword the box is focused instead. Either action runs on the handler 300
        // ms later.
        keyword = getArguments().getString("keyword");
        if(!TextUtils.isEmpty(keyword)){
            searchEdit.setText(keyword);
            clearButton.setVisibility(View.VISIBLE);
            voiceButton.setVisibility(View.GONE);
            if(!restoreState(savedInstanceState)){
                handler.postDelayed(() -> loadNextPage() , 300L);
            }
        } else if(!restoreState(savedInstanceState)){
            handler.postDelayed(() -> focusSearchInput(), 300L);
        }
    }

    /**
     * Hides the keyboard in a posted task, so it runs after goBack has returned.
     */
    private void onBackClick(View v){
        refreshLayout.setRefreshing(false);
        goBack();
        postHideKeyboard();
    }

    /**
     * Pull-to-refresh restarts at page 1, so onPageLoaded replaces the list rather than appending
     * to it.
     */
    private void onRefresh(){
        pageNo = 1;
        search();
    }

    private void loadNextPage(){
        loadPage(pageNo);
    }

    /**
     * Does nothing without an attached activity. SHOW_FORCED keeps the keyboard up until it is
     * hidden explicitly, as hideKeyboard does.
     */
    private void focusSearchInput() {
        Context context = getActivity();
        View focusedView = searchEdit;
        if (context != null && focusedView != null) {
            focusedView.requestFocus();
            InputMethodManager manager = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(focusedView, InputMethodManager.SHOW_FORCED);
        }
    }

    private void postHideKeyboard(){
        handler.post(() -> hideKeyboard());
    }

    private void hideKeyboard(){
        AppUtils.hideSoftInput(getActivity());
    }

    /**
     * Returns true only when the bundle holds a saved song list, which onSaveInstanceState writes
     * only for a non-empty list. On false the caller starts a fresh load or focuses the box. A
     * restored list takes its own hash as playlist id when none is set. The footer is sized from
     * the whole list, so 100 restored songs keep the load-more footer.
     */
    private boolean restoreState(Bundle savedInstanceState){
        if(savedInstanceState != null && savedInstanceState.containsKey("key_songs")){
            keyword = savedInstanceState.getString("keyword");
            pageNo = savedInstanceState.getInt("key_page_no");
            musicList = (ArrayList<Music>) savedInstanceState.getSerializable("key_songs");
            if(musicList != null){
                if(playlistId == 0){
                    playlistId = musicList.hashCode();
                }
                songAdapter = new SearchResultAdapter(getContext(), musicList);
                listView.setAdapter(songAdapter);
                updateFooter(musicList.size());
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved for an empty list, so restoreState returns false and the search or
        // focus runs again.
        if(musicList.size() > 0) {
            outState.putString("keyword", keyword);
            outState.putInt("key_page_no", pageNo);
            outState.putSerializable("key_songs", (ArrayList<Music>) musicList);
        }
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        if (searchEdit != null){
            searchEdit.invalidate();
        }
    }

    /**
     * The pageNo parameter shadows the field and is captured in the callback, so onPageLoaded
     * learns which page answered. Setting the spinner here arms the check at the top of
     * onPageLoaded. The keyword is percent-encoded with Uri.encode before it goes into the request
     * address.
     */
    private void loadPage(final int pageNo){
        refreshLayout.setRefreshing(true);
        loadMoreButton.setText(getString(R.string.loading));
        task = new SearchSongParser();
        task.load(songs -> onPageLoaded(pageNo, songs),(task instanceof SearchSongParser) ?
                LocaleFormatter.format("http://tingapi.ting.baidu.com/v1/restserver/ting?from=android&version=5.9.9.1&method=baidu.ting.search.merge&format=json&page_size=50&type=0&page_no=%d&query=%s", pageNo, Uri.encode(keyword))
                : LocaleFormatter.format("http://search.dongting.com/song/search?from=android&v=v8.4.1.2016032512&app=ttpod&size=50&page=%d&q=%s", pageNo, Uri.encode(keyword)));
    }

    /**
     * For page 1 the list is cleared and the playlist id reset; then the songs are appended and
     * pageNo advanced. Loading page 1 with 50 songs leaves 50 items and pageNo at 2, and a
     * load-more then asks for page 2 and appends. A null result only shows a network-error toast
     * and leaves pageNo unchanged.
     */
    private void onPageLoaded(int pageNo, List<Music> songs) {
        // Ignore results when detached or when the search was cancelled
        if (!isAdded() || !refreshLayout.isRefreshing()) {
            return;
        }
        refreshLayout.setRefreshing(false);
        if (songs != null) {
            if (pageNo == 1) {
                musicList.clear();
                playlistId = 0;
            }
            ++this.pageNo;
            musicList.addAll(songs);
            if (playlistId == 0) {
                // Set only while playlistId is 0, which page 1 ensures. Later pages keep the same
                // id, and onItemClick compares it with the player's id.
                playlistId = keyword.hashCode() | musicList.hashCode();
            }

            // Only created here. updateFooter attaches it to the list when no footer is present
            // yet.
            if (songAdapter == null){
                songAdapter = new SearchResultAdapter(getContext(), musicList);
            }
            updateFooter(songs.size());
            songAdapter.notifyDataSetChanged();
        } else {
            ToastUtils.showToast(getContext(), getString(R.string.network_error));
        }
    }

    /**
     * Takes the size of the page just loaded. A page under 25 removes an attached footer.
     * Otherwise, when no footer is attached, one is added only for a page over 25, and the adapter
     * is set again, which is also where a new adapter first reaches the list. For example, a first
     * page of 50 adds the footer and a later page of 10 removes it.
     */
    private void updateFooter(int pageSize){
        if (pageSize < 25 && listView.getFooterViewsCount() == 1){
            listView.removeFooterView(loadMoreButton);
        }else {
            if (listView.getFooterViewsCount() == 0){
                if (pageSize > 25){
                    listView.addFooterView(loadMoreButton);
                }
                listView.setAdapter(songAdapter);
            }
            loadMoreButton.setText(getString(R.string.loading_more));
        }
    }

    /**
     * Clears the spinner and hides the keyboard, then reads the keyword from the box and loads the
     * current pageNo, which is 1 after any edit to other text. An empty box shows a toast instead
     * of loading.
     */
    private void search(){
        refreshLayout.setRefreshing(false);
        AppUtils.hideSoftInput(getActivity());
        keyword = searchEdit.getText().toString();
        if(!TextUtils.isEmpty(keyword)){
            loadPage(pageNo);
        }else{
            ToastUtils.showToast(getContext(), "请输入关键字");
        }
    }

    final class SearchTextWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing the spinner makes onPageLoaded ignore the response of any search still in
            // flight.
            refreshLayout.setRefreshing(false);
            // An edit to other text restarts paging, so the next search replaces rather than
            // appends. The box restoring the searched keyword after a rotation keeps the page.
            if (!TextUtils.equals(s, keyword)) {
                pageNo = 1;
            }
            // An emptied box returns to the initial state: keyword cleared, footer removed and the
            // visible list emptied.
            if(TextUtils.isEmpty(s.toString())){
                keyword = null;
                clearButton.setVisibility(View.GONE);
                voiceButton.setVisibility(View.VISIBLE);
                if (listView.getFooterViewsCount() == 1) {
                    listView.removeFooterView(loadMoreButton);
                }
                musicList.clear();
                if (songAdapter != null) {
                    songAdapter.notifyDataSetChanged();
                }
            }else {
                clearButton.setVisibility(View.VISIBLE);
                voiceButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    final class SearchEditorActionListener implements TextView.OnEditorActionListener{

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning false lets the editor's default handling of the action go on as well.
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                dismissPopupMenu();
                search();
            }
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The load-more footer requests the page after the last one loaded.
            case R.id.load_more:{
                loadPage(pageNo);
            }break;
            case R.id.search_clear:{
                searchEdit.setText(null);
                clearButton.setVisibility(View.GONE);
                voiceButton.setVisibility(View.VISIBLE);
            }break;
            case R.id.search_voice_btn:{
                // Emptying the box first clears the list through the text watcher before speech
                // input is requested.
                searchEdit.setText(null);
                Intent intent = new Intent();
                intent.setAction("android.speech.action.RECOGNIZE_SPEECH");
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                try {
                    // Request code 291 is matched in onActivityResult. The catch covers devices
                    // with no speech recognizer, showing a toast instead.
                    startActivityForResult(intent, 291);
                }catch (ActivityNotFoundException e){
                    Toast.makeText(getActivity(), "本手机不支持语音识别！" , Toast.LENGTH_SHORT).show();
                }
                postHideKeyboard();
            }break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Puts the first recognized phrase in the box. The search itself still waits for the IME
        // search action.
        if(requestCode == 291 && resultCode == Activity.RESULT_OK && data != null){
            ArrayList<String> list = data.getStringArrayListExtra("android.speech.extra.RESULTS");
            searchEdit.setText(list.get(0));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Music music = songAdapter.getSong(position);
        songAdapter.setCurrentSong(music);
        // Replace the player's playlist only when it holds a different result list
        if (playlistId != musicPlayer.getPlaylistId()) {
            // A shallow copy, so later pages or a new search, which change musicList in place, do
            // not alter the player's playlist. The Music objects themselves are shared.
            List<Music> musics = (ArrayList<Music>) ((ArrayList) musicList).clone();
            musicPlayer.setPlaylist(musics, playlistId);
        }
        musicPlayer.playSong(music);
    }
}
