/*
 * Lets the user pick a city from saved favourites, search for new ones, and add or delete
 * favourites. The chosen city is returned to the caller as the "city" extra with RESULT_OK.
 * Favourites live in shared preferences: "savedcities" holds four '#'-separated fields per city,
 * and "savedstates" holds one field per city at the same position. Flags decide what a list tap
 * does: delete mode asks to remove the row, search mode offers to view or save the result, and
 * otherwise the favourite is returned. Searches run on a worker thread and report back through
 * notifyEndProcess, so list and dialog updates are posted through mHandler, created on the main
 * thread in onCreate.
 */
package com.ixdalio.meteolib;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdalio.actionbarcompat.ActionBarActivity;

import java.util.LinkedList;
import java.util.List;

public class CitySearchActivity extends ActionBarActivity implements
		AddressProvider.AddressProviderNotifier {

	/**
	 * Results of the latest search, used to map a tapped row back to its address in search mode.
	 */
	private List<MeteoAddress> mCurrentAddresses;
	private SharedPreferences mpref;
	private boolean mDeleteMode;
	/**
	 * Set while a search thread runs and cleared by notifyEndProcess.
	 */
	private boolean mSearching;
	private boolean mSearchMode;
	private String mCountryName;
	private String mLang;
	private Handler mHandler;

	private CitiesAdapter mAdapter;
	/**
	 * Item ids for the delete entries, which onPrepareOptionsMenu adds and removes.
	 */
	private int MENU_DELETE = 1;
	private int MENU_DELETE_ALL = 2;

	private Toast mToast;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);

		mHandler = new Handler();

		mpref = getSharedPreferences(MeteoActivity.PACKAGE_NAME,
				Context.MODE_PRIVATE);

		// A single Toast is reused, so each new message replaces the previous one instead of
		// stacking.
		mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);

		mCountryName = getString(R.string.countryName);
		// Search language, which defaults to "en" when the launching intent gives none.
		mLang = getIntent().getStringExtra("lang");
		if (mLang == null) {
			mLang = "en";
		}
		setContentView(R.layout.citysearch);

		showFavs(getString(R.string.favoris));
		ListView lv = (ListView) findViewById(R.id.listViewCities);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				if (view != null) {
					if (mDeleteMode) {
						String city = (String) ((TextView) view
								.findViewById(R.id.rowName)).getText();
						String mess = getString(R.string.deleteCity)
								+ ": " + city + " ?";
						AlertDialog ad = new AlertDialog.Builder(
								CitySearchActivity.this)
								.setTitle(R.string.confirm)
								.setIcon(R.drawable.icon)
								.setMessage(mess)
								.setPositiveButton(
										R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Rebuilds "savedcities" from groups of four fields,
												// skipping the group at the tapped position, so row
												// order must match stored order. Example:
												// "A#1#2#3#B#4#5#6" with position 0 becomes
												// "B#4#5#6".
												StringBuffer sb = new StringBuffer();
												String s = mpref.getString("savedcities", "");
												if(s.length()>0)
												{
													String[] vals = s.split("#");
													int idx, i;
													// Integer division ignores a trailing incomplete
													// group, the same way showFavs reads the list.
													int len=vals.length/4;
													for(i=0;i<len;i++)
													{
														if(i!=position)
														{
															idx = i*4;
															if(sb.length()>0)
															{
																sb.append("#");
															}
															sb.append(vals[idx]);
															sb.append("#");
															sb.append(vals[idx+1]);
															sb.append("#");
															sb.append(vals[idx+2]);
															sb.append("#");
															sb.append(vals[idx+3]);
														}
													}
													mpref
															.edit()
															.putString("savedcities",
																	sb.toString())
															.commit();
													
													sb = new StringBuffer();
													s = mpref.getString("savedstates", "");
													if(s.length()>0)
													{
														// "savedstates" keeps one entry per city and is
														// filtered by the same position, so both lists stay
														// aligned.
														String[] stateVals = s.split("#");
														int stateLen=stateVals.length;
														for(i=0;i<stateLen;i++)
														{
															if(i!=position)
															{
																if(sb.length()>0)
																{
																	sb.append("#");
																}
																sb.append(stateVals[i]);
															}
														}
													}
													mpref.edit()
													.putString("savedstates",
															sb.toString())
													.commit();
													
													// Reloads the list from the updated preferences
													// while staying in delete mode, under the delete
													// title.
													showFavs(getString(R.string.deleteCity));
												}
											}
										})
								.setNegativeButton(
										R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

											}
										}).create();
						ad.show();
					}
					else {
						if(!mSearchMode)
						{
							Intent data = new Intent();
							// Returns the favourite's stored four-field form to the caller.
							data.putExtra("city", ((MeteoAddress) mAdapter.getItem(position)).getAddressToSave());
							setResult(RESULT_OK, data);
							finish();
						}
						else
						{
							// Taps are ignored when there is no result list or it is shorter than
							// the tapped position.
							if(mCurrentAddresses!=null && mCurrentAddresses.size()>position)
							{
								showAvailableAction(mCurrentAddresses.get(position));
							}
						}
					}
				}
			}
		});
	}

	private void showFavs(String title) {
		mSearchMode=false;
		mCurrentAddresses=null;
		setTitle(title);
		// An empty adapter is installed first so the list is cleared even when nothing is stored;
		// when favourites exist, a second adapter replaces it.
		List<MeteoAddress> data = new LinkedList<MeteoAddress>();
		ListView lv = (ListView) findViewById(R.id.listViewCities);
		mAdapter = new CitiesAdapter(this, data);
		mHandler.post(new Runnable() {
			public void run() {
				lv.setAdapter(mAdapter);
			}
		});
		String s = mpref.getString("savedcities", "");
		if (s.length() > 0) {
			String[] vals = s.split("#");
			int idx, i;
			// Each city takes four consecutive fields, joined again with '#' for the MeteoAddress
			// constructor; eight fields give two rows.
			int len = vals.length / 4;
			for (i = 0; i < len; i++) {
				idx = i * 4;
				MeteoAddress adr = new MeteoAddress(vals[idx] + "#"
						+ vals[idx + 1] + "#" + vals[idx + 2] + "#"
						+ vals[idx + 3]);
				data.add(adr);
			}
			mAdapter = new CitiesAdapter(this, data);
			mHandler.post(new Runnable() {
				public void run() {
					lv.setAdapter(mAdapter);
				}
			});
		}
	}

	protected void onNewIntent(Intent intent) {
		// Any new intent switches to search mode and the result title, even one that carries no
		// search query.
		mSearchMode=true;
		mDeleteMode=false;
		getActionBarHelper().setIconHome(R.drawable.ic_back);
		setTitle(R.string.searchResult);
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			final String query = intent.getStringExtra(SearchManager.QUERY);
			if (query != null && query.length() > 0) {
				Thread t = new Thread() {
					public void run() {
						mSearching = true;
						// The country name is appended to narrow the query. The call blocks this
						// worker thread until the search finishes, so notifyEndProcess runs on
						// this thread.
						AddressProvider.searchAddress(
								new Geocoder(CitySearchActivity.this), mLang,
								query + " " + mCountryName, CitySearchActivity.this);
						try {
							sleep(2000);
						} catch (Exception e) {
						}
						// The wait toast appears only if mSearching is still set two seconds after
						// the search call returns.
						if (mSearching) {
							showMessage(getString(R.string.wait));
						} 
					}
				};
				t.start();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		getActionBarHelper().setIconHome(R.drawable.ic_fav);
		// Both delete items are removed before being added again, so repeated preparation never
		// duplicates them, and they appear only outside search mode.
		menu.removeItem(MENU_DELETE);
		menu.removeItem(MENU_DELETE_ALL);
		if(!mSearchMode) {
			menu.add(5, MENU_DELETE, 0, R.string.deleteCity).setIcon(
					R.drawable.ic_menu_del);
			menu.add(5, MENU_DELETE_ALL, 0, R.string.deleteallCities).setIcon(
					R.drawable.ic_menu_delall);
		}
		return true;
	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			// Home leads from delete or search mode back to the favourites list; from the plain
			// list it closes the activity without setting a result.
			if (mDeleteMode || mSearchMode) {
				mDeleteMode = false;
				getActionBarHelper().setIconHome(R.drawable.ic_fav);
				showFavs(getString(R.string.favoris));
			}
			else { 
				finish();
			}
		}
		if (item.getItemId() == R.id.menu_search) {
			onSearchRequested();
		}
		if (item.getItemId() == MENU_DELETE) {
			mDeleteMode = true;
			getActionBarHelper().setIconHome(R.drawable.ic_back);
			setTitle(R.string.deleteCity);
		}
		if (item.getItemId() == MENU_DELETE_ALL) {
			AlertDialog ad = new AlertDialog.Builder(this)
					.setTitle(R.string.confirm)
					.setIcon(R.drawable.icon)
					.setMessage(R.string.deleteallCities)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Clears both preference lists together so cities and states
									// stay in step.
									mpref.edit()
											.putString("savedcities", "")
											.commit();
									mpref.edit()
										.putString("savedstates", "")
										.commit();
									showFavs(getString(R.string.favoris));
								}
							}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			ad.show();
		}

		return super.onOptionsItemSelected(item);
	}

	public void notifyEndProcess(List<MeteoAddress> addresses, boolean error) {
		// Runs on the search worker thread; clearing the flag stops the delayed wait message.
		mSearching = false;
		if (!error) {
			// A null list only arrives together with error true, which the outer test sends to the
			// alert branch.
			if (addresses.size() == 0) {
				showMessage(getString(R.string.searchTextNoResult));
			} else {
				// Keeping the list lets a later row tap find its address by position.
				mCurrentAddresses=addresses;
				ListView lv = (ListView) findViewById(R.id.listViewCities);
				final CitiesAdapter adapter = new CitiesAdapter(this, addresses);
				mHandler.post(new Runnable() {
					public void run() {
						lv.setAdapter(adapter);
					}
				});
			}
		} else {
			showAlert(getString(R.string.error), getString(R.string.failed_page));
		}
	}

	private void showAvailableAction(final MeteoAddress adr) {
		mHandler.post(new Runnable() {
			public void run() {
				AlertDialog ad = new AlertDialog.Builder(
						CitySearchActivity.this)
						.setTitle(R.string.favoris)
						.setIcon(R.drawable.icon)
						.setMessage(R.string.searchCityTitle)
						.setPositiveButton(R.string.searchCityLookWeather,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Intent data = new Intent();
										data.putExtra("city", adr.getAddressToSave());
										setResult(RESULT_OK, data);
										finish();
									}
								})
						.setNeutralButton(R.string.searchCityAdd,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										String s = mpref.getString(
												"savedcities", "");
										// Duplicates are detected by a substring match on the
										// stored string; on a match the favourites stay unchanged.
										if (s.contains(adr.getAddressToSave())) {
											showAlert(getString(R.string.favoris),
													getString(R.string.searchCityAlreadyExist));
										} else {
											if (s.length() > 0) {
												s = s + "#";
											}
											// The new city's four fields are appended, with a '#'
											// separator added only when favourites already exist.
											s = s + adr.getAddressToSave();
											mpref.edit()
													.putString("savedcities", s)
													.commit();
											showFavs(getString(R.string.favoris));
										}
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).create();
				ad.show();
			}
		});
	}
	
	public void showAlert(final String title,final String mess) {
		// Posted through mHandler because callers include the search worker thread.
		mHandler.post(new Runnable() {
			public void run() {
				AlertDialog ad = new AlertDialog.Builder(CitySearchActivity.this)
						.setTitle(title)
						.setIcon(R.drawable.icon)
						.setMessage(mess)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				ad.show();
			}
		});
	}
	
	public void showMessage(final String mess) {
		mHandler.post(new Runnable() {
			public void run() {
				// Any exception while updating the toast is ignored.
				try {
					mToast.setText(mess);
					mToast.show();
				}
				catch(Exception e){
					
				}
			}
		});

	}

}
