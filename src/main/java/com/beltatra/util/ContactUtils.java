/*
 * Queries the phone contacts provider for display name and number pairs and cleans each number. It
 * keeps only rows with a non-empty name whose cleaned number passes isValidPhone, returning them
 * as ContactInfo objects in cursor order. An empty list comes back when the query gives no cursor
 * or no rows, and the cursor is closed in finally.
 */
package com.beltatra.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class ContactUtils
{
	private static boolean isValidPhone(final String s)
	{
		// Matches exactly eleven digits: a 1, then a digit from 1 to 9, then any digit, then eight
		// more; "13812345678" passes while "10812345678" and "1381234567" fail.
		final Pattern compile = Pattern.compile("^(1[1-9][0-9])\\d{8}$");
		
		return compile.matcher(s).matches();
	}
	
	public static List<ContactInfo> loadContacts(final Context context)
	{
		final List<ContactInfo> list
			= new ArrayList<ContactInfo>();
		final Cursor query = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
			new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if(query == null)
		{
			return list;
		}
		
		try
		{
			if(query.getCount() == 0)
			{
				return list;
			}
			
			while (query.moveToNext())
			{
				String s = query.getString(0);
				
				String replace = query.getString(1);
				
				if(replace != null)
				{
					// Removes every space, hyphen and "+86" anywhere in the string, so "+86
					// 138-1234-5678" becomes "13812345678" before validation.
					replace = replace.replace(" ", "").replace("-", "").replace("+86", "");
				}
				if(((s == null) || (s.length() <= 0)) || ((replace == null) || (replace.length() <= 0)))
				{
					continue;
				}
				
				if(!isValidPhone(replace))
				{
					continue;
				}
				
				final ContactInfo contactInfo = new ContactInfo();
				contactInfo.name = s;
				contactInfo.phone = replace;
				list.add(contactInfo);
			}
		}
		finally
		{
			query.close();
		}
		
		return list;
	}

    public static final class ContactInfo
    {
        public String name;
        public String phone;

        private static String setName(ContactInfo contactInfo, String name)
        {
            contactInfo.name = name;
            return name;
        }

        private static String setPhone(ContactInfo contactInfo, String phone)
        {
            contactInfo.phone = phone;
            return phone;
        }

        private String getName()
        {
            return name;
        }

        private String getPhone()
        {
            return phone;
        }
    }
}
