/*
 * Runs a manual command console: typed commands go to the host activity, each reply is appended to
 * a list with its round-trip time, and the list can be cleared or written to a text file under the
 * public Documents folder. Every callback casts activityCallbacks to MainActivity, so the host
 * must be that activity. onCreateView builds the views, creates the file-name dialog and starts
 * readerThread (a WaitTask); onDataReceived notifies logLock after each reply when the auto
 * checkbox is ticked, and onDetach interrupts the thread.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.valroza.toyota.MainActivity;
import com.valroza.toyota.NavigationDrawerFragment;
import com.valroza.toyota.R;

import ui.binding.SelectionDialogBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConsoleFragment extends androidx.fragment.app.Fragment
{

    public static final int NO_FLAGS = 0;
    /**
     * Monitor notified by onDataReceived after each reply while the auto checkbox is ticked and a
     * command has been sent.
     */
    public final Object logLock;
    /**
     * Created once here and started in onCreateView; a Thread can be started only once, so the
     * view must be created only once per fragment instance.
     */
    public final Thread readerThread;
    /**
     * Set in onAttach and cleared in onDetach; every use in between casts it to MainActivity.
     */
    public ActivityCallbacks activityCallbacks;
    public ArrayAdapter consoleAdapter;
    /**
     * Emptied and written back to the input field after each send, which clears the field.
     */
    public StringBuffer inputBuffer;
    public SelectionDialogBinding binding;
    public String fileBaseName;
    /**
     * Time of the last send; onDataReceived subtracts it from the reply time.
     */
    public long sendTimeMillis;
    public FileOutputStream logStream;
    /**
     * Text of the previous send as passed in, untrimmed; onCreateView resets it to empty so no
     * notify happens before the first command.
     */
    public String lastCommand;
    /**
     * Created in onCreateView, so the Save menu item depends on the view having been built.
     */
    public ConfigDialogFragment filenameDialog;
    public final EditorActionHandler editorActionListener;
    public final ActivityResultLauncher<String[]> permissionLauncher;

    public ConsoleFragment()
    {
        logStream = null;
        fileBaseName = "";
        editorActionListener = new EditorActionHandler(0, this);
        logLock = new Object();
        readerThread = new Thread(new WaitTask(this, 0));
        ActivityResultContracts.RequestMultiplePermissions contract = new ActivityResultContracts.RequestMultiplePermissions();
        // Registered in the constructor because AndroidX requires registerForActivityResult before
        // the fragment is created; a later call throws.
        permissionLauncher = registerForActivityResult(contract, new StoragePermissionCallback(this));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Only an Activity context is wired up; any other context leaves activityCallbacks null.
        if (context instanceof Activity)
        {
            Activity activity = (Activity)context;

            try
            {
                // The cast failure is rethrown naming the activity, so a host without
                // ActivityCallbacks fails at attach rather than at first use.
                activityCallbacks = (ActivityCallbacks)activity;
            }
            catch (ClassCastException ex)
            {
                throw new ClassCastException(activity + " must implement activityCallbacks");
            }

            ((MainActivity)activity).setActionTitle(8);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Ends readerThread's wait; the same Thread object cannot be restarted afterwards.
        readerThread.interrupt();
        activityCallbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        NavigationDrawerFragment navigationDrawer = ((MainActivity)activityCallbacks).navigationDrawer;

        // While the navigation drawer is open no console items are inflated; DrawerToggle
        // invalidates the menu on open and close, so this runs again each time.
        if (navigationDrawer.drawerLayout != null && navigationDrawer.drawerLayout.isDrawerOpen(navigationDrawer.drawerView))
        {
            return;
        }

        inflater.inflate(R.menu.console, menu);
        MenuItem saveMenuItem = menu.findItem(R.id.action_console_save);
        MenuItem clearMenuItem = menu.findItem(R.id.action_console_clear);

        // Without an ECU connection Save and Clear stay visible but disabled.
        if (!((MainActivity)activityCallbacks).isEcuConnected())
        {
            saveMenuItem.setEnabled(false);
            clearMenuItem.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == R.id.action_console_save)
        {
            // An empty list only shows a snackbar; no dialog opens.
            if (consoleAdapter.isEmpty())
            {
                ((MainActivity)activityCallbacks).showSnackbar(requireActivity().getString(R.string.Console_Is_Epmty), 0);
                return true;
            }
            else
            {
                // The dialog is prefilled with the Documents path and a suggested name: "console_"
                // followed by day, month and two-digit year, an underscore, then hours, minutes
                // and seconds.
                String externalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy_HHmmss", Locale.getDefault());
                String defaultFilename = "console_" + dateFormat.format(new Date());
                filenameDialog.text = externalPath;
                filenameDialog.extra = defaultFilename;
                filenameDialog.show(requireActivity().getSupportFragmentManager(), "Filename set dialog");
                return true;
            }
        }
        else if (itemId == R.id.action_console_clear)
        {
            consoleAdapter.clear();
            consoleAdapter.notifyDataSetChanged();
            return true;
        }

        // Returning false leaves items this fragment does not own to other handlers.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View retView = inflater.inflate(R.layout.console_layout, container, false);
        // i always holds the ID of the view about to be looked up, so the exception at the end
        // names the first missing one; e.g. a missing send button reports console_send_button.
        int i = R.id.console_auto_check;
        CheckBox checkBox = (CheckBox)com.google.android.material.timepicker.a_2.a0(retView, R.id.console_auto_check);

        if (checkBox != null)
        {
            i = R.id.console_send_button;
            Button button = (Button)com.google.android.material.timepicker.a_2.a0(retView, R.id.console_send_button);

            if (button != null)
            {
                i = R.id.editTextOut;
                EditText editText = (EditText)com.google.android.material.timepicker.a_2.a0(retView, R.id.editTextOut);

                if (editText != null)
                {
                    i = R.id.receiver;
                    ListView listView = (ListView)com.google.android.material.timepicker.a_2.a0(retView, R.id.receiver);

                    if (listView != null)
                    {
                        // The binding receives the views by position: textView is the list,
                        // divider the input field, container the send button and deviceList the
                        // auto checkbox, as the casts below show.
                        binding = new SelectionDialogBinding((RelativeLayout)retView, checkBox, button, editText, listView);
                        consoleAdapter = new ArrayAdapter(getActivity(), R.layout.console_message);
                        ((ListView)binding.textView).setAdapter(consoleAdapter);
                        ((EditText)binding.divider).setOnEditorActionListener(editorActionListener);
                        ((Button)binding.container).setOnClickListener(new ActionClickListener(0, this));
                        ((ListView)binding.textView).setOnItemClickListener(new SentMessageClickListener(this));

                        // An empty lastCommand and an unticked checkbox mean no notify until the
                        // user ticks auto and sends.
                        lastCommand = "";
                        ((CheckBox)binding.deviceList).setChecked(false);
                        inputBuffer = new StringBuffer();

                        // The controls are disabled when offline, and sendCommand still checks the
                        // connection itself.
                        if (((MainActivity)activityCallbacks).isEcuConnected() == false)
                        {
                            ((Button)binding.container).setEnabled(false);
                            ((CheckBox)binding.deviceList).setEnabled(false);
                            ((EditText)binding.divider).setEnabled(false);
                        }

                        ((MainActivity)activityCallbacks).lastCommandId = 8;
                        filenameDialog = new ConfigDialogFragment(2, new StoragePermissionCallback(this));
                        readerThread.start();
                        setHasOptionsMenu(true);

                        return (RelativeLayout)binding.root;
                    }
                }
            }
        }

        // Reached only when one of the four lookups returned null.
        throw new NullPointerException("Missing required view with ID: " + retView.getResources().getResourceName(i));
    }

    public void saveConsoleToFile()
    {
        // From API 33 the check is skipped; below that, 0 is PackageManager.PERMISSION_GRANTED.
        boolean hasPermission = Build.VERSION.SDK_INT >= 33 || ContextCompat.checkSelfPermission(requireActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == 0;

        if (!hasPermission)
        {
            String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            // The request is asynchronous: this call returns without writing, and the result goes
            // to the StoragePermissionCallback registered in the constructor.
            permissionLauncher.launch(permissions);
            return;
        }

        File folder;
        File logFile;

        String externalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        folder = new File(String.format("%s/%s", externalPath, "ELMScan/Toyota"));
        // The file is fileBaseName plus ".txt" inside the folder above, so fileBaseName must be
        // set before this runs.
        logFile = new File(String.format("%s/%s/%s", externalPath, "ELMScan/Toyota", fileBaseName + ".txt"));

        try
        {
            if (!folder.exists())
            {
                // The result of mkdirs is not checked; a folder that cannot be created shows up as
                // an IOException from the FileOutputStream below.
                folder.mkdirs();
            }

            // FileOutputStream truncates an existing file with the same name.
            logStream = new FileOutputStream(logFile);

            for (int i = 0; i < consoleAdapter.getCount(); i++)
            {
                // Each list item is written followed by a newline, encoded with the platform
                // default charset.
                logStream.write(String.format("%s%s", consoleAdapter.getItem(i), "\n").getBytes());
            }

            // The snackbar appears only after a successful close; an IOException prints the stack
            // trace and tells the user nothing.
            logStream.close();
            ((MainActivity)activityCallbacks).showSnackbar(String.format("%s %s %s.", getString(R.string.file), logFile, getString(R.string.is_saved)), 0);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public void onDataReceived(String newData)
    {
        // Carriage returns become newlines so a multi-line reply shows as separate lines within
        // one item, and trim then drops leading and trailing breaks.
        newData = newData.replaceAll("\r", "\n");
        consoleAdapter.add(getString(R.string.Received) + "\n" + newData.trim());
        // Elapsed time since the last send; e.g. a send at 10000 ms and a reply at 10250 ms shows
        // 250 with the localized labels. Local notices from sendCommand pass through here too and
        // get a time line as well.
        consoleAdapter.add(String.format("%s: %d %s", getString(R.string.time), System.currentTimeMillis() - sendTimeMillis, getString(R.string.ms)));

        // Wakes one thread waiting on logLock. sendCommand updates lastCommand only after its
        // local onDataReceived calls, so those calls test the previous command.
        if (((CheckBox)binding.deviceList).isChecked() && !lastCommand.isEmpty())
        {
            synchronized (logLock)
            {
                logLock.notify();
            }
        }
    }

    public void sendCommand(String command)
    {
        String trimmedCommand;

        if (!((MainActivity)activityCallbacks).isEcuConnected())
        {
            ((MainActivity)activityCallbacks).showSnackbar(getString(R.string.not_connected), 0);
            return;
        }

        sendTimeMillis = System.currentTimeMillis();
        // The uppercase copy is used only for matching; the list shows the trimmed command as
        // typed, and the activity receives it untrimmed.
        trimmedCommand = command.trim().toUpperCase();
        consoleAdapter.add(getString(R.string.Sended) + " " + command.trim());

        // MANUALINIT sets autoConnectEnabled to true and AUTOINIT sets it to false; both leave
        // offline mode and answer locally without sending anything to the device.
        if (trimmedCommand.equals("MANUALINIT"))
        {
            ((MainActivity)activityCallbacks).autoConnectEnabled = true;
            ((MainActivity)activityCallbacks).setOfflineMode(false);
            onDataReceived("Automatic initialization disabled");
        }
        else if (trimmedCommand.equals("AUTOINIT"))
        {
            ((MainActivity)activityCallbacks).autoConnectEnabled = false;
            ((MainActivity)activityCallbacks).setOfflineMode(false);
            onDataReceived("Automatic initialization enabled");
        }
        else
        {
            // An AT command while ecuOffline is set first leaves offline mode and logs a local
            // notice, then is still sent.
            if (trimmedCommand.startsWith("AT") && ((MainActivity)activityCallbacks).ecuOffline)
            {
                ((MainActivity)activityCallbacks).setOfflineMode(false);
                onDataReceived("ECU connection lost");
            }

            ((MainActivity)activityCallbacks).sendCommand(command, 8);
        }

        // Reached for both local and sent commands, so the input is cleared either way.
        inputBuffer.setLength(0);
        ((EditText)binding.divider).setText(inputBuffer);
        lastCommand = command;
    }

}
