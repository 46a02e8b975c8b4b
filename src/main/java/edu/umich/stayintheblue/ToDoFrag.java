/*
 * Shows a web page in a fragment, with a progress bar that tracks the load. onCreateView stores
 * both views from the inflated layout, and onStart, which runs after it, relies on them being set.
 */
package edu.umich.stayintheblue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class ToDoFrag extends Fragment {
	private ProgressBar pb;
	private WebView wv;
	public static ToDoFrag newInstance(){
		return new ToDoFrag();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                          Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View todo = inflater.inflate(R.layout.to_do_a2, container, false);
		pb = (ProgressBar) todo.findViewById(R.id.toDoA2Progress);
		wv = (WebView) todo.findViewById(R.id.toDoA2Webview);
		
		
		return todo;
	}
	
	public void onStart(){
		super.onStart();
		// Progress arrives as 0 to 100 and is copied onto the bar, which is hidden once loading
		// reaches 100.
		wv.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress){
				super.onProgressChanged(view, newProgress);
				pb.setProgress(newProgress);
				if (newProgress == 100)
					pb.setVisibility(View.INVISIBLE);
			}
		});
		// Runs on every start, so the page reloads each time the fragment becomes visible.
		wv.loadUrl("https://www.uhs.umich.edu/fun");
		pb.setVisibility(View.VISIBLE);
	}	
}
