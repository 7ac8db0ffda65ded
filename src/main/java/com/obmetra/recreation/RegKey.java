/*
 * Models a registration key made of an item number, a start date, an end date and a user id, plus
 * a checksum over them. The constructor truncates both dates to midnight and computes the
 * checksum. encode writes "startDay,item,durationDays,user,crc" with its characters reversed.
 * decode undoes the reversal, rebuilds the dates from day counts through the constructor, and
 * rejects a checksum mismatch with RegKeyException.
 */
package com.obmetra.recreation;

import java.util.Date;

public class RegKey
{
	int _itemNumber;
	Date _dateStart;
	Date _dateEnd;
	int _userId;
	int _crc;

	public static enum KEY_RESULT { VALID, INVALID_FORMAT, WRONG_ITEM, KEY_SERVER_NOT_AVAILABLE, EXPIRED };

	public RegKey(int itemNumber, Date dateStart, Date dateEnd, int userId)
	{
		_itemNumber = itemNumber;
		_dateStart = new Date(dateStart.getYear(), dateStart.getMonth(), dateStart.getDate());
		_dateEnd = new Date(dateEnd.getYear(), dateEnd.getMonth(), dateEnd.getDate());
		_userId = userId;

		_crc = calculateCrc();
	}

	static long convertMillisToDays(long ms)
	{
		// Ceiling division by the milliseconds in a day: 0 gives 0, both 1 and 86,400,000 give 1,
		// and 86,400,001 gives 2.
		return (ms + (24L*60L*60L*1000L - 1L)) / (24L*60L*60L*1000L);
	}

	public int calculateCrc()
	{
		long itemNumber = (long)_itemNumber;
		long startDays = convertMillisToDays(_dateStart.getTime());
		long endDays = convertMillisToDays(_dateEnd.getTime());
		int userId = _userId;

		// A weighted sum reduced modulo 1000. For example, item 12, start day 19000, end day 19030
		// and user 42 give 12+38000+57090+168 = 95270, so the checksum is 270.
		long crc = itemNumber + (2 * startDays) + (3 * endDays) + (4 * userId);

		crc = crc % 1000L;

		return (int)crc;
	}

	/**
	 * _crc is set only in the constructor and the setters never update it, so changing a field
	 * after construction normally makes this false.
	 */
	public boolean verifyCrc()
	{
		int calculatedCrc = calculateCrc();
		return (calculatedCrc == _crc);
	}

	public int getCrc() {
		return _crc;
	}

	public int getItemNumber() {
		return _itemNumber;
	}

	public void setItemNumber(int itemNumber) {
		_itemNumber = itemNumber;
	}

	public Date getDateStart() {
		return _dateStart;
	}

	public void setDateStart(Date dateStart) {
		_dateStart = dateStart;
	}

	public Date getDateEnd() {
		return _dateEnd;
	}

	public void setDateEnd(Date dateEnd) {
		_dateEnd = dateEnd;
	}

	public int getUserId() {
		return _userId;
	}

	public void setUserId(int userId) {
		_userId = userId;
	}

	public static String reverseString(String src)
	{
		StringBuilder reversedString = new StringBuilder();
		for (int index = src.length() - 1; index >= 0; index--)
		{
			reversedString.append(src.charAt(index));
		}
		return reversedString.toString();
	}

	public String encode()
	{
		long startDays = convertMillisToDays(_dateStart.getTime());
		// Unlike calculateCrc, this stores the duration in days (end minus start, rounded up), not
		// the absolute end day.
		long endDays = convertMillisToDays(_dateEnd.getTime() - _dateStart.getTime());

		String strRegKey = startDays + "," + _itemNumber + "," + endDays + "," + _userId + "," + _crc;

		// For example, "19000,12,30,42,270" becomes "072,24,03,21,00091".
		String strEncodedRegKey = reverseString(strRegKey);

		return strEncodedRegKey;
	}

	/**
	 * Needs at least five comma fields after the reversal; any extra fields are ignored. A null
	 * input, missing fields or non-numeric fields all surface as "failed to parse".
	 */
	public static RegKey decode(String strRegKey) throws RegKeyException
	{
		try
		{
			String strReversedRegKey = reverseString(strRegKey);
			String[] parts = strReversedRegKey.split(",");

			long startDateLong = Long.parseLong(parts[0]);
			int itemNumber = Integer.parseInt(parts[1]);
			long endDateLong = Long.parseLong(parts[2]);
			int userId = Integer.parseInt(parts[3]);
			int crc = Integer.parseInt(parts[4]);

			//Extract the start and end dates
			Date dateStart = new Date(startDateLong * 1000L * 60L * 60L * 24L);
			Date dateEnd = new Date((endDateLong * 1000L * 60L * 60L * 24L) + dateStart.getTime());

			RegKey regKey = new RegKey(itemNumber, dateStart, dateEnd, userId);

			// The checksum is recomputed by the constructor from the rebuilt dates, not copied
			// from the key.
			int calcCrc = regKey.getCrc();
			if (calcCrc != crc)
			{
				throw new RegKeyException("crc check failed: " + strRegKey);
			}

			return regKey;
		}
		catch (RegKeyException rkex)
		{
			// Rethrown as-is so the crc message isn't replaced by the generic parse message.
			throw rkex;
		}
		catch (Exception ex)
		{
			throw new RegKeyException("failed to parse: " + strRegKey);
		}
	}
}
