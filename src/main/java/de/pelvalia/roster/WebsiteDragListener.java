package de.pelvalia.roster;

import com.google.gson.Gson;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;

/**
 * Saves a reordered calendar list and, when the first entry changes, loads that calendar's data
 * through WebsiteWorker.
 */
class WebsiteDragListener implements DragNDropListView.DragListener {
    final ChangeCalendarsWebsite owner;
    final SharedPreferences users;
    final ReorderableSimpleAdapter finalSimpleAdapter;
    final SharedPreferences.Editor finalUserEditor;
    final SharedPreferences finalSP;

    WebsiteDragListener(ChangeCalendarsWebsite owner, SharedPreferences users, ReorderableSimpleAdapter finalSimpleAdapter, SharedPreferences.Editor finalUserEditor, SharedPreferences finalSP) {
        this.owner = owner;
        this.users = users;
        this.finalSimpleAdapter = finalSimpleAdapter;
        this.finalUserEditor = finalUserEditor;
        this.finalSP = finalSP;
    }

    //item is touched first
    @Override
    public void onDragStarted(DragNDropListView parent, View view, int position, long id) {
        System.out.println("start:" + position + " id:" + id);
    }

    //item has been dropped now
    @Override
    public void onDragDropped(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
        System.out.println("start:" + startPosition + " end:" + endPosition + "id:" + id);
        // Nothing is reordered or saved without a connection, since a new first entry starts a
        // download.
        if (ChangeCalendarsWebsite.getConnectionType(owner) > 0) {

            int start = startPosition;
            int end = endPosition;

            if (users.contains("users")) {

                ArrayList<String> userList = new ArrayList<>();

                //assign already saved result as list to a string
                String userSave = users.getString("users", "");
                //read list with already saved values
                Gson myConverter = new Gson();
                // Only moves to or from position 0 are handled; userListNew then starts with the
                // new first and second entry. Any other move leaves userListNew empty and nothing
                // is saved.
                ArrayList<String> userListSaved = myConverter.fromJson(userSave, new UsersTypeToken().getType());

                //set new order for the elements
                ArrayList<String> userListNew = new ArrayList<>();

                //an element has been moved to the first position
                if (start > end && end == 0) {
                    //the moved element is this
                    userListNew.add(userListSaved.get(start));
                    //switch position of those two elements
                    userListNew.add(userListSaved.get(end));
                }

                //the first element has been moved down
                if (start < end && start == 0) {
                    // Example: [A, B, C, D] with A dropped at 2 shows [B, C, A, D]: B, the entry
                    // below A, becomes the first and is saved as [B, A, C, D].
                    userListNew.add(userListSaved.get(1));
                    userListNew.add(userListSaved.get(start));
                }

                //need more than one element and the order of the data has to been changed
                if (!(userListSaved == null) && !userListSaved.isEmpty() && !userListNew.isEmpty()) {

                    for (int i = 0; i < userListSaved.size(); i++) {

                        // Entries equal to either head element are skipped, so duplicates of them
                        // are not carried over.
                        if (!userListSaved.get(i).equals(userListNew.get(0)) && !userListSaved.get(i).equals(userListNew.get(1))) {
                            //add all other elements to the new list
                            userListNew.add(userListSaved.get(i));
                        }
                    }
                    //refresh view
                    finalSimpleAdapter.notifyDataSetChanged();

                    //write list names to json string
                    String userSaveNew = myConverter.toJson(userListNew);

                    //write string which should be saved
                    finalUserEditor.putString("users", userSaveNew);
                    // commit writes synchronously, so the stored order is in place before the
                    // worker starts.
                    finalUserEditor.commit();

                    //get calendar id
                    String dataActiveId = userListNew.get(0);

                    //split the elements and set them into a new array
                    String[] arrayUsers = dataActiveId.split("-__-");

                    // Field 3 of the new first entry is its calendar id, so entries need at least
                    // four fields.
                    String activeId = arrayUsers[3];

                    //get the previously active id
                    String activeIdNow = finalSP.getString("activeId", "");

                    //save the new active id
                    finalUserEditor.putString("activeId", activeId);
                    finalUserEditor.apply();

                    // Only a change of the first calendar starts a reload; other moves just save
                    // the order.
                    if (!activeIdNow.equals(activeId)) {
                        // start worker to load saved calendar
                        WorkManager.getInstance(owner).cancelAllWork();
                        // Tells the worker what to fetch and for which id.
                        androidx.work.Data data = new androidx.work.Data.Builder()
                                .putString("workType", "getDataWebsite")
                                .putString("id", activeId)
                                .build();
                        OneTimeWorkRequest mRequest = new OneTimeWorkRequest.Builder(WebsiteWorker.class)
                                .setInputData(data)
                                .build();
                        WorkManager.getInstance(owner).enqueue(mRequest);

                        // The dialog stays until the observed work reaches SUCCEEDED or FAILED.
                        final ProgressDialog progressDialog = ProgressDialog.show(owner, owner.getString(R.string.loading), owner.getString(R.string.user_load_data));

                        WorkManager.getInstance(owner).getWorkInfoByIdLiveData(mRequest.getId()).observe(owner, info -> onWorkFinished(progressDialog, finalSP, info)
                        );

                    }
                }
            }
        } else {
            // no connection available
            owner.showToast(owner.getString(R.string.no_connection));
        }
    }

    /**
     * Other states are ignored, so the dialog stays while the work is queued or running. Success
     * sets counterGetDataWebsite to -1 and restarts this activity without animation to show the
     * new data; failure sets it to 0.
     */
    private void onWorkFinished(ProgressDialog progressDialog, SharedPreferences finalSP, WorkInfo info) {
        if (info.getState() == WorkInfo.State.SUCCEEDED) {
            System.out.println("finish");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            SharedPreferences.Editor edit = finalSP.edit();
            edit.putInt("counterGetDataWebsite", -1);
            edit.apply();

            // reload this activity
            Intent mainIntent = new Intent(owner.getApplicationContext(), ChangeCalendarsWebsite.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            owner.startActivity(mainIntent);

            // without animation
            owner.getWindow().setWindowAnimations(0);
            owner.overridePendingTransition(0, 0);
        }
        if (info.getState() == WorkInfo.State.FAILED) {
            System.out.println("error");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            SharedPreferences.Editor edit = finalSP.edit();
            edit.putInt("counterGetDataWebsite", 0);
            edit.apply();
        }
    }
}
