/*
 * Builds a server-selection dialog: the Builder collects a string array and an OK-button listener,
 * then create() inflates the layout, binds the strings to the list through a ServerListAdapter in
 * single-choice mode and wires the OK button, after which the caller reads the chosen row through
 * getSelectedPosition.
 */
package org.cocos2dx.lua;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.drasano.AVG.R;

public class ServerListDialog extends Dialog {

	public ServerListDialog(Context context) {
		super(context);
	}

	public ServerListDialog(Context context,int theme)
	{
		super(context, theme);
	}
	
	public static class Builder
	{
		private String[] m_beans;
		private Context m_context;
		private DialogInterface.OnClickListener m_btnClickListener;
		private ListView m_listView;
		private ServerListAdapter m_adapter;
		
		public Builder(Context context)
		{
			m_context = context;
		}
		
		/**
		 * Call this before create(), which reads the array once when it builds the adapter.
		 */
		public void setBeans(String[] beans)
		{
			m_beans = beans;
		}
		
		public Builder setBtnClickListener(DialogInterface.OnClickListener listener)
		{
			m_btnClickListener = listener;
			return this;
		}

		/**
		 * Delegates to the adapter made by create(), so calling this before create() dereferences
		 * a null m_adapter.
		 */
		public int getSelectedPosition()
		{
			return m_adapter.getSelectedPosition();
		}
		
		public ServerListDialog create()
		{
			final ServerListDialog dialog = new ServerListDialog(m_context);
			dialog.setContentView(R.layout.dialog_serverlist_layout);
			dialog.setTitle("select server");
			
			m_listView = (ListView)dialog.findViewById(R.id.listView1);
			m_adapter = new ServerListAdapter(m_context, m_beans);
			m_listView.setAdapter(m_adapter);
			m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			// With no listener the OK button gets no click handler; otherwise a click reports this
			// dialog with BUTTON_POSITIVE, and the listener can then ask for getSelectedPosition.
			if(m_btnClickListener != null)
			{
				((Button)dialog.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_btnClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
			
			return dialog;
		}
	}
}
