package fr.alvobex.meteo.notifier.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import fr.alvobex.meteo.notifier.ListVilleActivity;
import fr.alvobex.meteo.notifier.R;
import fr.alvobex.meteo.notifier.Ville;
import fr.alvobex.meteo.notifier.webservice.util.MeteoUtils;

import java.util.ArrayList;

/**
 * Tab for choosing the town, either typed or taken from the device location, resolved through
 * MeteoUtils and stored as "ville".
 */
public class VilleActivity extends Activity {
	TextView ville;
	ProgressDialog dialog;
	LocationListener ll;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		setContentView(R.layout.ville_layout);

		ville = (EditText) findViewById(R.id.ville);
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String villetxt = mPrefs.getString("ville", null);
		if (!TextUtils.isEmpty(villetxt)) {
			ville.setText(villetxt);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fix that has not come yet is no longer waited for.
		if (ll != null)
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(ll);
	}

	public void findVille(View view) {
		// Indeterminate, cancellable spinner; setLocation dismisses it after a fix is handled, and
		// getLocation when no provider is enabled.
		dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				// A cancelled search no longer waits for a fix.
				if (ll != null)
					((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(ll);
			}
		});
		getLocation();
	}

	public void valideVille(View view) {
		valideVille();
	}
	
	private void valideVille() {
		// Empty text does nothing: no lookup and no message.
		if (ville.getText().length() > 0) {
			String nom = ville.getText().toString();
			// The lookup runs on its own thread so that the screen stays free; its result is
			// shown on the UI thread.
			new Thread() {
				public void run() {
					try {
						ArrayList<Ville> result = MeteoUtils.getVilles(nom);
						runOnUiThread(new Runnable() {
							public void run() {
								// Zero results only show a toast. One result is saved and shown at
								// once. More results open ListVilleActivity for a choice, and
								// onActivityResult reloads the preference.
								switch (result.size()) {
								case 0:
									Toast.makeText(VilleActivity.this, "Aucune donnée météo disponible pour cette ville", Toast.LENGTH_SHORT).show();
									break;
								case 1:
									Toast.makeText(VilleActivity.this, "1 ville trouvée", Toast.LENGTH_SHORT).show();
									SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(VilleActivity.this);
									SharedPreferences.Editor editor = mPrefs.edit();
									editor.putString("ville", result.get(0).getLocation());
									editor.commit();
									ville.setText(result.get(0).getLocation());
									break;
								default:
									Toast.makeText(VilleActivity.this, result.size() + " villes trouvées", Toast.LENGTH_SHORT).show();
									Intent in = new Intent(VilleActivity.this, ListVilleActivity.class);
									in.putParcelableArrayListExtra(ListVilleActivity.VALUES, result);
									startActivityForResult(in, 0);
									break;
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(VilleActivity.this, "Recherche impossible, vérifiez votre connexion", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}.start();
		}
	}
	
	/**
	 * Runs for any result, including leaving without a choice; the field then shows whatever was
	 * saved before.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(VilleActivity.this);
		String villetxt = mPrefs.getString("ville", null);
		ville.setText(villetxt);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setLocation(Location loc) {
		double longitude = loc.getLongitude();
		double latitude = loc.getLatitude();
		// The lookups run on their own thread so that the screen stays free; the town found is
		// shown and validated on the UI thread.
		new Thread() {
			public void run() {
				String villeName = "";
				try {
					// getVilleG is tried first and getVille is the fallback. If both throw,
					// villeName stays empty, so valideVille does nothing and a toast says so.
					villeName = MeteoUtils.getVilleG(latitude, longitude, VilleActivity.this);
				} catch (Exception e) {
					try {
						villeName = MeteoUtils.getVille(latitude, longitude);
					} catch (Exception ee) {
						e.printStackTrace();
						ee.printStackTrace();
					}
				}
				String nom = villeName;
				runOnUiThread(new Runnable() {
					public void run() {
						ville.setText(nom);
						if (TextUtils.isEmpty(nom))
							Toast.makeText(VilleActivity.this, "Aucune ville trouvée pour votre position", Toast.LENGTH_SHORT).show();
						valideVille();

						// The spinner is dismissed once the reverse lookups have finished; the
						// validation then runs on its own thread.
						if ((dialog != null) && dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
			}
		}.start();
	}

	private void getLocation() {
		// Clears the field so an old town is not shown while waiting for a fix.
		ville.setText("");
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// creating the criteria
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		// getting back the best provider
		String provider = locationManager.getBestProvider(criteria, true);
		// With enabledOnly true, getBestProvider returns null when no matching provider is
		// enabled; the user is then offered the location settings screen.
		if (provider != null) {
			ll = new LocationListener() {

				public void onLocationChanged(Location location) {
					setLocation(location);
					// Only the first fix is used: the listener unregisters itself after it.
					locationManager.removeUpdates(this);
				}

				public void onProviderDisabled(String provider) {
					// nothing here
				}

				public void onProviderEnabled(String provider) {
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
			};

			// Requests updates at least 5000 ms apart with no minimum distance.
			locationManager.requestLocationUpdates(provider, 5000, 0, ll);
		} else {
			// The spinner would otherwise stay behind the settings prompt.
			if ((dialog != null) && dialog.isShowing()) {
				dialog.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Merci d'activer votre service de localisation").setCancelable(false).setPositiveButton("Ouvrir", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(settingsIntent);
				}
			}).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		}

	}

}
