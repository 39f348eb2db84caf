package com.calranex.wifi_analyzer.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calranex.wifi_analyzer.R;
import com.calranex.wifi_analyzer.ServiceNetworkMonitor;
import com.calranex.wifi_analyzer.ViewHelper;
import com.calranex.wifi_analyzer.adapters.AdapterLoggedEvent;
import com.calranex.wifi_analyzer.data.ActivityLog;
import com.calranex.wifi_analyzer.data.AppDatabase;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FragmentEventLog extends Fragment implements AdapterLoggedEvent.InterfaceAdapterEventLog
{
    /**
     * A single thread runs database deletes off the main thread, one at a time in submission
     * order.
     */
    private final ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();
    private AdapterLoggedEvent adapterLoggedEvent;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private TextView noEventsLoggedText;
    private NavController navController;
    private Button startLoggingServiceButton;
    private ActionMode mActionMode;


    /**
     * Registration has to happen before the fragment is created, which a field initializer
     * ensures. The result map is ignored and permissions are re-checked, so the service only
     * starts when all of them are held.
     */
    private final ActivityResultLauncher<String[]> serviceLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            permissions ->
            {
                if (getActivity() != null)
                {
                    if (ViewHelper.hasServicePermissions(getActivity()))
                    {
                        ViewHelper.startMonitorService(getActivity());
                    } else
                    {
                        Toast.makeText(getContext(), "Insufficient permissions granted", Toast.LENGTH_LONG).show();
                    }
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //back press callback that will handle back button presses and clear any selections in the recyclerview if applicable
        OnBackPressedCallback callback = new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                handleBackPressed();
            }
        };

        // The callback is tied to this fragment's lifecycle and is always enabled, so it takes
        // every back press while the fragment is started. handleBackPressed must therefore pop the
        // back stack itself.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getActivity() != null)
        {
            // The menu provider is added on resume and removed on pause. This keeps the toolbar
            // menu present only while the fragment is in front and never added twice.
            getActivity().addMenuProvider(menuProvider);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (getActivity() != null)
        {
            //remove the menu provider
            getActivity().removeMenuProvider(menuProvider);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_event_log, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null)
        {
            return;
        }

        //initialize adapter and UI
        adapterLoggedEvent = new AdapterLoggedEvent(this);
        recyclerView = view.findViewById(R.id.activityLogRecyclerView);
        swipeRefreshLayout = view.findViewById(R.id.activityLogSwipeRefreshLayout);
        startLoggingServiceButton = view.findViewById(R.id.eventLogServiceButton);
        navController = Navigation.findNavController(getActivity(), R.id.navController);
        noEventsLoggedText = view.findViewById(R.id.noEventsLoggedText);
        // The empty text stays hidden until the observer reports zero items.
        noEventsLoggedText.setVisibility(View.GONE);

        configRecyclerView();

        // The static flag is read once here. Later changes reach the button through
        // serviceReceiver.
        if (ServiceNetworkMonitor.isServiceRunning)
        {
            startLoggingServiceButton.setVisibility(View.GONE);
        }

        //click listener for the start/stop service button
        startLoggingServiceButton.setOnClickListener(v ->
        {
            // The service starts directly when permissions are held. Otherwise they are requested,
            // and serviceLauncher starts it if all are granted.
            if (ViewHelper.hasServicePermissions(getContext()))
            {
                ViewHelper.startMonitorService(getActivity());
            } else
            {
                Toast.makeText(getContext(), "Permission required to start the network monitoring service", Toast.LENGTH_LONG).show();
                serviceLauncher.launch(ViewHelper.getServicePermissions());
            }
        });

        //register the service receiver
        if (getActivity() != null)
        {
            // The receiver updates the start button whenever the service changes state.
            getActivity().registerReceiver(serviceReceiver, new IntentFilter(getString(R.string.EVENT_LOG_SERVICE_CHANGE_ACTION)));
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (getActivity() != null)
        {
            try
            {
                // Unregistering a receiver that was never registered throws, for example when
                // onViewCreated returned before registering. The catch covers that.
                getActivity().unregisterReceiver(serviceReceiver);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            //shutdown the executor
            databaseExecutor.shutdown();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Called by the adapter to start or finish the ActionMode based on the target visibility
    @Override
    public void showActionMode(boolean isVisible)
    {
        if (getActivity() == null)
        {
            return;
        }

        // If the ActionMode should be hidden and is currently active, finish it
        if (!isVisible && mActionMode != null)
        {
            mActionMode.finish();
        } else if (isVisible)
        {
            // Otherwise, when it should be shown, start the ActionMode
            mActionMode = getActivity().startActionMode(mActionModeCallback);
        }
    }

    //called by the adapter to update the title of the action bar
    @Override
    public void handleEventSelected(int numItemsSelected)
    {
        if (mActionMode != null)
        {
            mActionMode.setTitle(numItemsSelected + " selected");

            MenuItem select = mActionMode.getMenu().findItem(R.id.select);
            if (select != null)
            {
                //if all items are selected, change the icon and tick the item
                if (adapterLoggedEvent.getItemCount() == adapterLoggedEvent.getSelectedItemCount() &&
                        adapterLoggedEvent.getItemCount() > 0)
                {
                    select.setChecked(true);
                    select.setIcon(R.drawable.ic_baseline_check_box_24);
                } else
                {
                    select.setChecked(false);
                    select.setIcon(R.drawable.ic_baseline_check_box_outline_blank_24);
                }
                ViewHelper.setMenuItemColor(getResources(), select);
            }
        }
    }


    private void configRecyclerView()
    {
        if (getActivity() == null)
        {
            return;
        }

        //observe the logged events in the database while this view lives
        AppDatabase.getInstance(getActivity()).daoActivityLog().getAllLive()
                .observe(getViewLifecycleOwner(), eventLogs ->
                {
                    //listen for events, and if the adapter is not null, set the data and notify the adapter of the change
                    if (adapterLoggedEvent != null)
                    {
                        adapterLoggedEvent.setData(eventLogs);
                        adapterLoggedEvent.notifyDataSetChanged();

                        // The empty-list text is toggled only when its state has to change. It
                        // starts GONE, so it does not flash before the first load.
                        if (adapterLoggedEvent.getItemCount() > 0 && noEventsLoggedText.getVisibility() == View.VISIBLE)
                        {
                            noEventsLoggedText.setVisibility(View.GONE);
                        } else if (adapterLoggedEvent.getItemCount() == 0 && noEventsLoggedText.getVisibility() == View.GONE)
                        {
                            noEventsLoggedText.setVisibility(View.VISIBLE);
                        }
                    }
                });

        //create item decoration
        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);

        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapterLoggedEvent);

        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(getActivity(), R.color.backgroundColor));
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        // The list already follows the database through LiveData, so a refresh only redraws and
        // stops the spinner at once.
        swipeRefreshLayout.setOnRefreshListener(() ->
        {
            //update the list when swiped down
            if (adapterLoggedEvent != null)
            {
                adapterLoggedEvent.notifyDataSetChanged();
            }
            swipeRefreshLayout.setRefreshing(false);
        });
    }

    //handle when the back button is pressed
    private void handleBackPressed()
    {
        //if the checkbox is visible, remove the checkboxes
        if (adapterLoggedEvent != null && adapterLoggedEvent.isCheckboxSetToShow())
        {
            // The adapter is reset here, and again by onDestroyActionMode once
            // showActionMode(false) finishes the mode.
            adapterLoggedEvent.setShowCheckbox(false); //hide checkboxes
            adapterLoggedEvent.clearSelectedItems(); //clear selected items
            showActionMode(false);
            adapterLoggedEvent.notifyDataSetChanged(); //update adapter
        }

        //otherwise pop the back stack
        else
        {
            // With no selection to clear, the back press is forwarded to navigation. Nothing else
            // handles it while this callback is enabled.
            navController.popBackStack();
        }
    }

    //this is called when the select all menu option is pressed
    private void selectAllEventLogs(final MenuItem item)
    {
        //if the item was ticked, untick it, update the icon and untick the event logs
        if (item.isChecked())
        {
            item.setChecked(false);
            item.setIcon(R.drawable.ic_baseline_check_box_outline_blank_24);
            ViewHelper.setMenuItemColor(getResources(), item);

            //untick all the event logs
            if (adapterLoggedEvent != null)
            {
                adapterLoggedEvent.selectAll(false);
            }
        }
        //the checkbox was not ticked, so select it
        else
        {
            item.setChecked(true);
            item.setIcon(R.drawable.ic_baseline_check_box_24);
            ViewHelper.setMenuItemColor(getResources(), item);

            //tick all the event logs
            if (adapterLoggedEvent != null)
            {
                adapterLoggedEvent.selectAll(true);
            }
        }
    }

    //display the dialog that prompts the user to confirm the deletion
    private void deleteSelectedEventLogs()
    {
        // With nothing selected, a toast appears instead of a dialog asking to delete 0 events.
        if (adapterLoggedEvent.getSelectedItemCount() > 0)
        {
            showDeleteDialog();
        } else
        {
            Toast.makeText(getActivity(), "No items selected", Toast.LENGTH_SHORT).show();
        }
    }

    //this is called when the sort option menu option is pressed
    private void showSortOptionsDialog()
    {
        if (getActivity() == null)
        {
            return;
        }

        //create the dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        //inflate the content view
        View view = View.inflate(getActivity(), R.layout.dialog_sort_options_activity_log, null);
        RadioGroup radioGroup = view.findViewById(R.id.radioGroup);

        //get the currently selected sort method
        int selectedSortById = adapterLoggedEvent.getSortById();
        for (int i = 0; i < radioGroup.getChildCount(); i++)
        {
            View child = radioGroup.getChildAt(i); //get the current child
            // Radio button IDs are the sort IDs the adapter stores, so the current sort is found
            // by matching the child's view ID.
            if (child.getId() == selectedSortById && child instanceof RadioButton)
            {
                //select the button so that the user can see it
                ((RadioButton) child).setChecked(true);
                break;
            }
        }

        //set title and the content view
        builder.setTitle("Sort By");
        builder.setView(view);

        //set the listener for the cancel button
        builder.setPositiveButton("Cancel", (dialog, which) -> dialog.dismiss());
        //create the dialog
        final AlertDialog dialog = builder.create();

        // The listener is attached only after the current sort has been pre-checked, so that
        // pre-check does not re-sort and dismiss the dialog as it opens. Any tap sorts and closes
        // the dialog at once.
        radioGroup.setOnCheckedChangeListener((group, id) ->
        {
            if (adapterLoggedEvent != null)
            {
                adapterLoggedEvent.sort(id); //sort the adapter
                adapterLoggedEvent.notifyDataSetChanged(); //update the adapter
            }
            dialog.dismiss(); //hide the dialog
        });

        // The dialog is shown only while the fragment is still attached.
        if (!isDetached())
        {
            dialog.show(); //display the dialog if appropriate
        }
    }

    //display the confirmation dialog for when the user selects delete network events
    private void showDeleteDialog()
    {
        if (getActivity() == null)
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle("Delete Events"); //set the title
        builder.setMessage("Are you sure you would like to delete all " + adapterLoggedEvent.getSelectedItemCount() + " selected events?");

        //a listener for positive button click
        builder.setPositiveButton("Yes", (dialog, which) ->
        {
            //get the selected items
            ArrayList<ActivityLog> selectedItems = adapterLoggedEvent.getSelectedItems();
            //cancels them from the notification shade if they're still there
            NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            for (ActivityLog log : selectedItems)
            {
                if (manager != null)
                {
                    try
                    {
                        // Notification IDs are the log IDs, so a still-visible notification for a
                        // deleted event is cancelled before its row goes.
                        manager.cancel(log.getId()); //cancel notification using ID
                    } catch (NullPointerException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // The selection and the activity are taken here on the UI thread, and the action mode
            // is finished on the UI thread only after the delete. Finishing triggers
            // onDestroyActionMode, which clears the selection.
            final ArrayList<ActivityLog> itemsToDelete = new ArrayList<>(selectedItems);
            final Activity activity = getActivity();
            databaseExecutor.submit(() ->
            {
                AppDatabase.getInstance(activity).daoActivityLog().delete(itemsToDelete);
                activity.runOnUiThread(() ->
                {
                    if (mActionMode != null)
                    {
                        mActionMode.finish();
                    }
                });
            });
        });
        //set listener for the negative click
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

        //create the dialog
        final AlertDialog dialog = builder.create();
        //remove the not focusable and alt focusable input method flags
        try
        {
            // Clearing these flags lets the dialog window take focus and show the input method. A
            // dialog without a window is logged and skipped.
            Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        } catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        // The dialog is shown only while the fragment is still attached.
        if (!isDetached())
        {
            dialog.show(); //display the dialog if appropriate
        }
    }

    // Callback that controls the behavior of the ActionMode (the selection menu)
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // This is called when the action mode is created
            mode.getMenuInflater().inflate(R.menu.action_mode_menu, menu); // Inflate the action mode menu

            // Update the title of the action mode based on the number of items selected
            if (adapterLoggedEvent != null)
            {
                // The title uses the selection count already held, so entering the mode shows the
                // right number straight away.
                mode.setTitle(adapterLoggedEvent.getSelectedItemCount() + " selected");
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            //if all the items were selected, check the item, otherwise uncheck it
            if (adapterLoggedEvent != null)
            {
                // This is called every time the action mode is shown. Always called after onCreateActionMode, but may be called multiple times if the action mode is invalidated.
                MenuItem select = menu.findItem(R.id.select);

                if (select != null)
                {
                    // This follows the same rule as handleEventSelected, 0 of 0 stays unticked, so
                    // the icon is right when the mode is first shown or invalidated.
                    if (adapterLoggedEvent.getItemCount() == adapterLoggedEvent.getSelectedItemCount() &&
                            adapterLoggedEvent.getItemCount() > 0)
                    {
                        select.setChecked(true);
                        select.setIcon(R.drawable.ic_baseline_check_box_24);
                    } else
                    {
                        select.setChecked(false);
                        select.setIcon(R.drawable.ic_baseline_check_box_outline_blank_24);
                    }
                    ViewHelper.setMenuItemColor(getResources(), select);
                }
            }

            // The delete icon is recoloured each time the mode is prepared, along with the select
            // icon.
            ViewHelper.setMenuItemColor(getResources(), menu.findItem(R.id.delete));
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // This is called when an action item in the action mode is clicked
            final int id = item.getItemId();
            if (id == R.id.select)
            {
                selectAllEventLogs(item);
                return true;
            } else if (id == R.id.delete)
            {
                deleteSelectedEventLogs();
                return true;
            }

            // Items not handled here are left for other handlers.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // This is called when the action mode is finished
            mActionMode = null; // Set the ActionMode to null

            //reset the contents of the recycler view
            adapterLoggedEvent.setShowCheckbox(false); //hide checkboxes
            adapterLoggedEvent.clearSelectedItems(); //clear selected items
            adapterLoggedEvent.notifyDataSetChanged(); //notify the adapter of the change in data
        }
    };

    /**
     * This receiver handles when the service changes
     */
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (startLoggingServiceButton != null)
            {
                try
                {
                    // The running state comes from the service's static flag, not from the intent.
                    startLoggingServiceButton.setVisibility(ServiceNetworkMonitor.isServiceRunning ? View.GONE : View.VISIBLE);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Menu provider that supplies the toolbar menu for the fragment.
     * This controls what options are shown in the menu that the user can select.
     */
    private final MenuProvider menuProvider = new MenuProvider()
    {
        @Override
        public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
        {
            //inflate the menu
            menuInflater.inflate(R.menu.event_log_menu, menu);
        }

        @Override
        public void onPrepareMenu(@NonNull Menu menu)
        {
            MenuProvider.super.onPrepareMenu(menu);

            final MenuItem startServiceItem = menu.findItem(R.id.eventLogStartService);

            if (startServiceItem != null)
            {
                // The flag is read on every prepare, so the title matches whether the service is
                // currently running.
                startServiceItem.setTitle(ServiceNetworkMonitor.isServiceRunning ? getString(R.string.stop_service) : getString(R.string.start_service));
            }

            //configure the item colors
            ViewHelper.setMenuItemColor(FragmentEventLog.this.getResources(), menu.findItem(R.id.eventLogSettings));
            ViewHelper.setMenuItemColor(FragmentEventLog.this.getResources(), menu.findItem(R.id.eventLogSortBy));
        }

        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem menuItem)
        {
            int itemId = menuItem.getItemId();
            if (itemId == R.id.eventLogSortBy)
            {
                //if the adapter has items, show the sort by dialog
                if (adapterLoggedEvent.getItemCount() > 0)
                {
                    showSortOptionsDialog(); //show the sort dialog
                } else
                {
                    Toast.makeText(FragmentEventLog.this.getContext(), "There are no items to sort", Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.eventLogDelete)
            {
                //if the adapter has items, show the checkboxes so the user can select the items to delete
                if (adapterLoggedEvent.getItemCount() > 0)
                {
                    adapterLoggedEvent.setShowCheckbox(true); //show checkboxes
                    showActionMode(true);
                    adapterLoggedEvent.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(FragmentEventLog.this.getContext(), "There are no items to select", Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.eventLogStartService)
            {
                // The same menu item stops or starts the service, depending on the current flag.
                if (ServiceNetworkMonitor.isServiceRunning)
                {
                    ViewHelper.stopMonitorService(getActivity());
                } else
                {
                    //check that the permissions are granted to start the service
                    if (ViewHelper.hasServicePermissions(FragmentEventLog.this.getContext()))
                    {
                        ViewHelper.startMonitorService(getActivity());
                    } else
                    {
                        Toast.makeText(FragmentEventLog.this.getContext(), "Permission required to start the network monitoring service", Toast.LENGTH_LONG).show();
                        FragmentEventLog.this.serviceLauncher.launch(ViewHelper.getServicePermissions());
                    }
                }
            } else if (itemId == R.id.eventLogSettings)
            {
                if (FragmentEventLog.this.navController != null)
                {
                    FragmentEventLog.this.navController.navigate(R.id.action_fragmentActivityLog_to_fragmentSettings); //navigate to settings fragment
                }
            }

            return false;
        }
    };
}
