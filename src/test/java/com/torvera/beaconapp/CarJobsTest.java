/*
 * Robolectric tests of the car form in add and edit mode and of the profile screen, checked
 * against PlatformServer's records and the default preferences. They reuse the static helpers of
 * AccountJobsTest for opening screens, typing, pressing and setting up accounts. Picker fields are
 * driven through tap, which opens a field's dialog and reads its choices, and through choose,
 * which clicks one choice and waits for the latest dialog to close. list finds the ListView in
 * whichever dialog is latest, so a tap has to open the dialog before choose can use it.
 */
package com.torvera.beaconapp;

import static com.torvera.beaconapp.AccountJobsTest.assertOpens;
import static com.torvera.beaconapp.AccountJobsTest.carOnServer;
import static com.torvera.beaconapp.AccountJobsTest.loggedIn;
import static com.torvera.beaconapp.AccountJobsTest.next;
import static com.torvera.beaconapp.AccountJobsTest.open;
import static com.torvera.beaconapp.AccountJobsTest.prefs;
import static com.torvera.beaconapp.AccountJobsTest.press;
import static com.torvera.beaconapp.AccountJobsTest.text;
import static com.torvera.beaconapp.AccountJobsTest.type;
import static com.torvera.beaconapp.AccountJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.torvera.beaconapp.activities.AddCarDetails;
import com.torvera.beaconapp.activities.HomeActivity;
import com.torvera.beaconapp.activities.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import platformstub.PlatformServer;

/** Issue 8: adding and editing the car, and the profile, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarJobsTest {

    @Test
    public void addCarPicksFromTheCatalogueAndAPairedDevice() throws Exception {
        // The account and a token the server issued are stored, so the form's requests go out as
        // this user.
        int userId = PlatformServer.addUser("h8-addcar@example.com", "secret1", "Meera");
        prefs().edit().putString("email", "h8-addcar@example.com")
                .putString("access_token", AccountJobsTest.token("h8-addcar@example.com", "secret1")).commit();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on with one bonded device, which becomes the only entry the device
        // picker should list.
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(device).setName("Nexon Audio");
        shadowOf(bluetooth).setBondedDevices(new HashSet<>(Collections.singletonList(device)));

        AddCarDetails car = open(AddCarDetails.class, addMode());
        // The country picker is reopened until it lists more than one entry, which waits out the
        // loading of the choices.
        TestHost.waitFor(() -> tap(car, R.id.et_country).size() > 1);
        assertEquals(Arrays.asList("India", "United States", "United Kingdom", "Germany", "Others"), tap(car, R.id.et_country));
        // Choosing a country decides which makes are offered. The second country choice below
        // shows that the list is replaced, not added to.
        choose("Germany");
        assertEquals(Arrays.asList("Volkswagen", "BMW"), tap(car, R.id.et_veh_make));
        // The return value is ignored; the tap only opens the dialog that choose works on.
        tap(car, R.id.et_country);
        choose("India");
        assertEquals(Arrays.asList("Maruti Suzuki", "Hyundai", "Tata"), tap(car, R.id.et_veh_make));
        choose("Tata");
        // Each choice narrows the next picker: the make decides the models, and the model decides
        // the fuel types.
        assertEquals(Arrays.asList("Nexon", "Tiago"), tap(car, R.id.et_veh_model));
        choose("Nexon");
        assertEquals(Arrays.asList("Petrol", "Diesel"), tap(car, R.id.et_fuel_type));
        choose("Diesel");
        // Years run newest first, from the current calendar year down to 2000.
        List<String> years = tap(car, R.id.et_year_of_make);
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), years.get(0));
        assertEquals("2000", years.get(years.size() - 1));
        choose("2019");
        // A device entry shows its name and address on two lines. Choosing it splits them into the
        // name field and the MAC field.
        assertEquals(Collections.singletonList("Nexon Audio\n00:11:22:AA:BB:CC"), tap(car, R.id.et_bt_device_name));
        choose("Nexon Audio\n00:11:22:AA:BB:CC");
        assertEquals("Nexon Audio", text(car, R.id.et_bt_device_name));
        assertEquals("00:11:22:AA:BB:CC", text(car, R.id.et_bt_mac_address));
        type(car, R.id.et_veh_name, "Meera's Nexon");
        type(car, R.id.et_eng_cc, "1200");
        type(car, R.id.et_reg_num, "KA01AB1234");
        // Only the free-text fields are typed; the pickers filled the rest.
        assertEquals("Registration Successful", press(car, R.id.btn_continue));

        Intent home = next(car);
        assertOpens(HomeActivity.class, home);
        assertTrue(home.getBooleanExtra("register_user", false));
        // The newest vehicle on the server is taken to be the one just sent.
        JsonObject saved = PlatformServer.vehicles().get(PlatformServer.vehicles().size() - 1);
        assertEquals(userId, saved.get("userId").getAsInt());
        // The saved fields are joined with spaces so one assertion compares them all; numeric
        // members are read as strings.
        assertEquals("India Tata Nexon Diesel 2019 1200 Nexon Audio 00:11:22:AA:BB:CC", String.join(" ",
                saved.get("country").getAsString(), saved.get("make").getAsString(), saved.get("model").getAsString(),
                saved.get("fuelType").getAsString(), saved.get("yearOfMake").getAsString(), saved.get("engineCC").getAsString(),
                saved.get("bluetoothName").getAsString(), saved.get("bluetoothMacID").getAsString()));
        // After saving, the preferences hold the server's vehicle id, the user id and the
        // account's name, as well as the car's details.
        assertEquals(saved.get("id").getAsInt(), prefs().getInt("vehicle_id", 0));
        assertEquals(userId, prefs().getInt("user_id", 0));
        assertEquals("Meera's Nexon", prefs().getString("vehicle_name", ""));
        assertEquals("Nexon Audio", prefs().getString("vehicle_bt_device_name", ""));
        assertEquals("00:11:22:AA:BB:CC", prefs().getString("vehicle_bt_device_mac_address", ""));
        assertEquals("DEVICE_ACCEL", prefs().getString("app_mode", ""));
        assertEquals("Meera", prefs().getString("name", ""));
        assertTrue(prefs().getBoolean("login_state", false));
    }

    @Test
    public void addCarNamesEachMissingOrBadField() throws Exception {
        AddCarDetails car = open(AddCarDetails.class, addMode());
        // There are ten messages but only nine fields. After each press, the field the message
        // named is filled, so the next press reaches the next check. The engine field gets 99 and
        // then 10001, both outside 100 to 10000, and then 1200, which passes. The year is never
        // filled, so the last press stops at the year check.
        String[] messages = {"Enter vehicle name", "Enter country", "Enter car make", "Enter car model",
                "Enter fuel type of the vehicle", "Enter vehicle engine cc", "Engine cc should be between 100 and 10000",
                "Engine cc should be between 100 and 10000", "Enter Registration number of the vehicle",
                "Enter registration year of the vehicle"};
        int[] fields = {R.id.et_veh_name, R.id.et_country, R.id.et_veh_make, R.id.et_veh_model, R.id.et_fuel_type,
                R.id.et_eng_cc, R.id.et_eng_cc, R.id.et_eng_cc, R.id.et_reg_num};
        String[] values = {"My car", "India", "Tata", "Nexon", "Petrol", "99", "10001", "1200", "KA01AB1234"};
        for (int i = 0; i < messages.length; i++) {
            assertEquals(messages[i], press(car, R.id.btn_continue));
            if (i < fields.length) type(car, fields[i], values[i]);
        }
        // No complete form was sent, so the screen stays open.
        assertFalse(car.isFinishing());
    }

    @Test
    public void editCarLoadsTheStoredCarAndSavesAChange() throws Exception {
        String token = loggedIn("h8-edit@example.com", "secret1");
        // The id of the car just created on the server becomes the stored vehicle_id that edit
        // mode loads.
        prefs().edit().putInt("vehicle_id", carOnServer(token, "h8-edit@example.com")).commit();
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), AddCarDetails.class).putExtra("screen_mode", "screen_mode_edit");
        AddCarDetails car = open(AddCarDetails.class, edit);
        // The latest dialog right after opening is the loading one, and its dismissal means the
        // stored car has been loaded.
        Dialog loading = ShadowDialog.getLatestDialog();
        TestHost.waitFor(() -> !loading.isShowing());
        int[] fields = {R.id.et_veh_name, R.id.et_country, R.id.et_veh_make, R.id.et_veh_model, R.id.et_fuel_type,
                R.id.et_eng_cc, R.id.et_reg_num, R.id.et_year_of_make, R.id.et_bt_device_name, R.id.et_bt_mac_address};
        String[] values = {"Family car", "India", "Hyundai", "Creta", "Petrol", "1500", "KA01AB1234", "2019",
                "Creta Audio", "00:11:22:33:44:55"};
        // Every field, including the Bluetooth name and MAC, shows the car as carOnServer created
        // it.
        for (int i = 0; i < fields.length; i++) assertEquals(values[i], text(car, fields[i]));
        type(car, R.id.et_veh_name, "Weekend car");
        assertEquals("Vehicle details updated successfully", press(car, R.id.btn_continue));
        // Saving an edited name also updates the stored vehicle_name.
        assertEquals("Weekend car", prefs().getString("vehicle_name", ""));

        AddCarDetails again = open(AddCarDetails.class, edit);
        // A new edit screen loads the changed name back from the server.
        TestHost.waitFor(() -> "Weekend car".equals(text(again, R.id.et_veh_name)));

        prefs().edit().putInt("vehicle_id", 999).commit();              // a car the server does not have
        // Even for an unknown car, the loading dialog has to go away instead of staying on screen.
        open(AddCarDetails.class, edit);
        Dialog stale = ShadowDialog.getLatestDialog();
        TestHost.waitFor(() -> !stale.isShowing());
    }

    @Test
    public void profileLoadsAndSavesAChangedName() throws Exception {
        UserProfileActivity none = open(UserProfileActivity.class);     // no session yet: the profile does not load
        // The failed load shows its own toast, and saving afterwards gives the same message.
        TestHost.waitFor(() -> "Error fetching user details".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Error fetching user details", press(none, R.id.btn_profile_save));

        // loggedIn sets up the account whose name and email the profile then loads.
        loggedIn("h8-profile@example.com", "secret1");
        UserProfileActivity profile = open(UserProfileActivity.class);
        TestHost.waitFor(() -> "Asha".equals(text(profile, R.id.et_profile_name)));
        assertEquals("h8-profile@example.com", text(profile, R.id.et_profile_email));
        // Saving fields that were not changed is refused with a toast.
        assertEquals("No Changes detected", press(profile, R.id.btn_profile_save));
        type(profile, R.id.et_profile_name, "Asha Rao");
        type(profile, R.id.et_profile_mobile, "9876543210");
        // Changing the name and mobile number saves both, and the name reaches the preferences and
        // the server.
        assertEquals("Details updated successfully", press(profile, R.id.btn_profile_save));
        assertEquals("Asha Rao", prefs().getString("name", ""));
        assertEquals("Asha Rao", user("h8-profile@example.com").get("name").getAsString());

        UserProfileActivity again = open(UserProfileActivity.class);
        // A fresh profile screen shows the saved mobile number once it has loaded.
        TestHost.waitFor(() -> "9876543210".equals(text(again, R.id.et_profile_mobile)));
        assertEquals("Asha Rao", text(again, R.id.et_profile_name));
    }

    private static Intent addMode() {
        // Intent for the car form in add mode.
        return new Intent(RuntimeEnvironment.getApplication(), AddCarDetails.class).putExtra("screen_mode", "screen_mode_add");
    }

    /** Taps a picker field and returns the choices its dialog lists. */
    private static List<String> tap(Activity activity, int field) {
        // Idling after the click lets the picker dialog appear before its list is read.
        activity.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list();
        List<String> choices = new ArrayList<>();
        // Each choice is the toString of the adapter's item at that position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) choices.add(list.getAdapter().getItem(i).toString());
        return choices;
    }

    /** Picks a choice in the open dialog, then lets any loading it starts finish. */
    private static void choose(String choice) throws Exception {
        ListView list = list();
        // Every item whose text matches is clicked through performItemClick, using a view built by
        // the adapter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(choice)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // The latest dialog is read after the click, so it may be a loading dialog that the choice
        // started. Waiting for it to close lets the data for the next picker arrive.
        Dialog latest = ShadowDialog.getLatestDialog();
        TestHost.waitFor(() -> !latest.isShowing());
    }

    private static ListView list() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The Bluetooth picker is a custom dialog with its own list. The other pickers are
        // AlertDialogs from either androidx or the platform, and each exposes getListView.
        ListView paired = dialog.findViewById(R.id.lv_paired_devices);
        if (paired != null) return paired;
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
    }
}
