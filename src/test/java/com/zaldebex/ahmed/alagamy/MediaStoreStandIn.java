package com.zaldebex.ahmed.alagamy;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media provider (authority "media") as an app that targets SDK 28
 * sees it: it keeps each inserted row, _data included (Robolectric's FakeMediaProvider refuses
 * _data), and gives it back by the content Uri that insert returned, flags as 1 or 0 as SQLite
 * keeps them.
 */
public class MediaStoreStandIn extends ContentProvider
{
	private final List<ContentValues> rows = new ArrayList<>();

	@Override
	public boolean onCreate()
	{
		return true;
	} // onCreate()

	@Override
	public synchronized Uri insert(final Uri uri, final ContentValues values)
	{
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	} // insert()

	@Override
	public synchronized Cursor query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder)
	{
		final ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
		final String[] columns = projection != null ? projection : row.keySet().toArray(new String[0]);
		final MatrixCursor cursor = new MatrixCursor(columns);
		final Object[] values = new Object[columns.length];
		for (int i = 0; i < columns.length; ++i)
		{
			final Object value = row.get(columns[i]);
			values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
		}
		cursor.addRow(values);
		return cursor;
	} // query()

	@Override
	public String getType(final Uri uri)
	{
		return null;
	} // getType()

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
	{
		return 0;
	} // update()

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs)
	{
		return 0;
	} // delete()
} // class MediaStoreStandIn
