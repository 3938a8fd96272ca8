/*
 * Defines the callbacks a Pager uses to manage one kind of page: building, refreshing, showing,
 * hiding and destroying a view for a pager position and its item id, plus starting and stopping
 * animations and opening and closing sections. A page reports section changes through its
 * SectionListener, and Pager mirrors them on every attached view.
 */
package com.ixdalio.meteocommon.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class Page {

	/**
	 * Interface definition for a callback to be invoked when a section is opened or closed.
	 */
	public interface SectionListener {
		/**
		 * Called when a section is opened.
		 */
		public void onSectionOpened(int index);
		/**
		 * Called when a section is closed.
		 */
		public void onSectionClosed(int index);
	}

	/**
	 * Interface definition for a callback to be invoked when a page is really selected.
	 */
	public interface OnPageReallySelectedListener {
		/**
		 * Called when a page is really selected.
		 */
		public void onPageReallySelected(int prevIndex, int index, int id);
	}
	
	/**
	 * Pager sets this only on its content page, so on an ad page it stays null unless something
	 * else sets it.
	 */
	protected SectionListener sectionListener = null;

	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, int position, int id, boolean saveState);
	public abstract void refresh(View view, int position, int id);
	public abstract void showPage(View view, int position, int id);
	public abstract void hidePage(View view, int position, int id);
	public abstract void onDestroyView(View view, int position, int id);

	public abstract void stopAnimations(View view, int position, int id);
	public abstract void startAnimations(View view, int position, int id);

	/**
	 * Default no-ops; pages without sections can ignore these calls.
	 */
	public void openSection(View view, int position, int id, int index) { }
	public void closeSection(View view, int position, int id, int index) { }

	public void setSectionListener(SectionListener sectionListener) {
		this.sectionListener = sectionListener;
	}

    /**
     * Called when the pages were refreshed.
     */
    public abstract void setRefreshDone();
}
