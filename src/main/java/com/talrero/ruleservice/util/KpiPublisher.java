package com.talrero.ruleservice.util;

import com.talrero.common.mapi.Event;
import com.talrero.common.mapi.IMonitorDataCollector;
import com.talrero.optimize.management.Mapi;
import com.talrero.optimize.management.intf.IMetadataNamesCallback;
import com.talrero.optimize.management.intf.IMetadataPublisher;
import com.talrero.optimize.management.intf.IMetadataPublisher.MetadataType;
import com.talrero.optimize.management.intf.IValidationCallback;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class KpiPublisher
{
	public static final int BLAZE_RULE_DEPLOYED = 0;
	public static final int BLAZE_RULE_CREATED = 1;
	public static final int BLAZE_RULE_UPDATED = 2;

	public static final int DEFAULT_OPT_CONN_RETRY = 3;

	public static final String DEF_DIR = "definitions" + File.separator + "metadata" + File.separator
			+ "blazerules";

	public static final String BLAZE_RULE_CHANGE_KPI_ATTR_NAME = "Business Rule Name";
	public static final String BLAZE_RULE_CHANGE_KPI_ATTR_STATUS = "Status";

	private static final String PROP_KEY = "key";
	private static final String PROP_VALUE = "value";
	private static final String KEY_BROKER_URL = "wm.wmoptimize.brokerURL";
	private String nirvanaConnectMessage;
	private boolean fail;

	private Mapi mapiInstance;
	
	public KpiPublisher()
	{
	}

	public String getBrokerConnectMessage()
	{
		return nirvanaConnectMessage;
	}
	
	public boolean isFail(){
		return fail;
	}
	/**
	 * Deletes the metadata definitions listed in {@link DEFINITIONS}.
	 * 
	 * @param wait number of seconds to wait for each deletion
	 * @return true when every definition was deleted
	 */
	public boolean deleteDefinitions(int wait) 
	{
		if (checkNirvanaConnect(getJMSURL())) 
		{
			// The wait budget is shared by all definitions and is not reset between deletions.
			// With wait=10 and a first deletion taking 4 seconds, the remaining ones get at most 6
			// seconds together.
			for (DEFINITIONS def : DEFINITIONS.values()){
			
			IMetadataPublisher metadataPub = getMapiInstance().getMetadataPub();

			ValidationCallbackImpl impl = new ValidationCallbackImpl();
			metadataPub.deleteMetadata(def.getName(), def.getMetadataType(), impl);
				
			// Ends when the callback reports completion or the budget reaches zero. Each pass
			// sleeps one second.
			while (!impl.isDone() && wait > 0)
			{
				try
				{
					// An interrupt skips the decrement, so that second is not counted and the loop
					// keeps waiting.
					Thread.sleep(1000);
					wait--;
					log("deleteDefinitions(): waiting for Mapi deleteMetadata()");
				}
				catch (InterruptedException e)
				{
					// keep waiting
				}
			}
			
			if (wait == 0)
				log("deleteProcessMetadata(): timed out contacting server");
			
			// A deletion that failed or did not finish in time ends the walk with false.
			if(impl.isSuccess() == false){
				log("deleteDefinitions():  failed: " + impl.getReason());
				return false;
			} 
			}
			return true;
		}

		return false;
	}

	/**
	 * publish the KPI definitions from the package config directory
	 * 
	 * @throws ServiceException
	 */
	public boolean publishDefinitions(int wait) throws ServiceException
	{
		if (!checkNirvanaConnect(getJMSURL()))
		{
			logInfo("publishDefinitions(): Unable to connect to the JMS Url specified " + getJMSURL()
					+ " KPI information for blaze rule will not be passed");
			return false;
		}
		else
		{
			IMetadataPublisher metadataPub = getMapiInstance().getMetadataPub();

			ValidationCallbackImpl impl = new ValidationCallbackImpl();

			String dir = getDefinitionsDir();

			try
			{
				log("publishDefinitions(): dir=" + dir);
				// An exception here is only logged. The loop below then waits out the whole budget
				// if the callback never fires.
				metadataPub.addDefinitions(dir, 60000L, impl);
				log("publishDefinitions(): finished ok");
			}
			catch (Exception e)
			{
				log("publishDefinitions(): failed" + e.getMessage());
			}

			while (!impl.isDone() && wait > 0)
			{
				try
				{
					Thread.sleep(1000);
					wait--;
					log("publishDefinitions(): waiting for Mapi addDefinitions() (" + wait + " seconds)");
				}
				catch (InterruptedException e)
				{
					// keep waiting
				}
			}
			
			if (wait == 0)
				log("publishDefinitions() timed out contacting server");
			
			// A callback that has not fired when the budget runs out leaves success false, so the
			// method returns false.
			if(impl.isSuccess()){
				log("publishDefinitions() success:"+ impl.getReason());
				return true;
			}
			
			log("publishDefinitions() failed:"+ impl.getReason());
		}

		return false;
	}

	private String getDefinitionsDir() throws ServiceException
	{
		String pkgDir = Server.getResources().getPackageConfigDir("WmRules");
		String defDir = pkgDir + File.separator + DEF_DIR;

		// A missing directory is only logged. The path is still returned and handed to
		// addDefinitions.
		if (!new File(defDir).exists())
			logInfo("The KPI definitions for blaze change were not found." +
					"Please make sure the WmRules package has been installed correctly");
		 return defDir;
	}

	/**
	 * Check to see if getProperty exists in WmOptimize, if so, do it.
	 * 
	 * @return the broker URL, or the default URL if it cannot be read
	 */
	protected String getJMSURL()
	{

		// Used when the configuration service is missing, fails, or returns no "value".
		String url = "nsp://localhost:9000";
		IData input = IDataFactory.create();

		Namespace ns = Namespace.current();
		BaseService service = Namespace.getService(NSName.create("wm.optimize.configuration.ConfigurationService", "getProperty"));

		if (service != null)
		{
			try
			{
				addDataToPipe(input, PROP_KEY, KEY_BROKER_URL);
				input = ns.invoke(service, input);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logInfo("Could not get the nirvana URL from wm.optimize.configuration.ConfigurationService:getProperty " +
						"service, likely the WmOptimize package is not available or has not been loaded. Using the default " +
						"JMS URL(nsp://localhost:9000) for now. If you want to publish the analysis KPI information using a " +
						"different nirvana host, please make WmRules package dependent on WmOptimize, set wm.rules.opt.def.upload=true " +
						"in rules.cnf file and reload WmRules package");
			}

			// If invoke threw, input is still the request pipeline, which holds only "key", so the
			// default URL stays.
			IDataCursor cursor = input.getCursor();
			if (cursor.first(PROP_VALUE))
				url = (String) cursor.getValue();
			cursor.destroy();
		}
		else
			logInfo("Could not get the service wm.optimize.configuration.ConfigurationService:getProperty " +
					"from WmOptimize Package.likely the WmOptimize package is not available or has not been loaded." +
					" Using the default JMS URL(nsp://localhost:9000) for now. If you want to publish the analysis " +
					"KPI information using a different nirvana host, please make WmRules package dependent on WmOptimize," +
					" set wm.rules.opt.def.upload=true in rules.cnf file and reload WmRules package");
		return url;
	}

	private static void addDataToPipe(IData pipeline, String key, Object value)
	{
		IDataCursor cursor = pipeline.getCursor();
		try
		{
			IDataUtil.put(cursor, key, value);
		}
		finally
		{
			cursor.destroy();
		}
	}
	
	/**
	 * check to see if we need to do a new connection.
	 * 
	 * @param brokerURL the broker URL to use
	 */
	protected boolean checkNirvanaConnect(String brokerURL)
	{
		// The provider URL is a JVM-wide system property, so every Mapi user in the process sees
		// the change.
		String currentURL = System.getProperty("mapi.jms.provider.url");

		if (currentURL != null && currentURL.equals(brokerURL) == false)
		{
			getMapiInstance().stop(true);
		}

		try
		{
			// setProperty throws on a null URL. That clears the property, keeps the message for
			// getBrokerConnectMessage and returns false.
			System.setProperty("mapi.jms.provider.url", brokerURL);
			log("checkNirvanaConnect(): nirvana url provided " + brokerURL);
		}
		catch (Exception e)
		{
			nirvanaConnectMessage = e.toString();
			System.clearProperty("mapi.jms.provider.url");
			return false;
		}
		return true;
	}

	/**
	 * Publish Event for BlazeRule Changes.
	 * @param eventType
	 * @param pipeline
	 */
	public boolean publishEvent(String eventType, Map<String,String> pipeline)
	{
		return publishEvent(eventType,null,pipeline);
	}
	
	/**
	 * Publish Event for BlazeRule Changes.
	 * 
	 * @param eventType
	 * @param timestamp
	 * @param pipeline
	 */
	public boolean publishEvent(String eventType, String timestamp, Map<String,String>pipeline)
	{
		Date date;

		try
		{
			// The connection is checked before the event is validated, so even a call with no
			// event type sets the provider URL.
			if (!checkNirvanaConnect(getJMSURL()))
			{
				log("Unable to connect to the Broker JMS Url specified " + getJMSURL());
				return false;
			}

			IMonitorDataCollector collector = getMapiInstance().getMonitorDC();
			Event event = new Event();

			// A null or empty timestamp means the current time. An unparseable one also ends up as
			// the current time, because parseDate falls back to it.
			if (timestamp != null && !"".equals(timestamp))
			{
				date = parseDate(timestamp);
				event.setTime(date.getTime());
				log("publishEvent() : timestamp " + timestamp);
			}
			else
			{
				date = new Date();
				event.setTime(date.getTime());
			}


			if ((eventType == null) || "".equals(eventType))
			{
				log("Event type must be specified to publish an event");
				return false;
			}
						
			event.setEventType(eventType);

			log("publishEvent() : event type " + eventType);


			// A null or empty attribute map is refused, and nothing is published.
			if (pipeline != null && pipeline.size() > 0)
			{
				event.setAttributes(pipeline);
				log("publishEvent() : attributes " + pipeline);
				
			}
			else
			{
				log("Attributes must be specified to publish an event");
				return false;
			}
			
			collector.addEvent(event);
			return true;

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * parse the time parameter to a java.util.Date object
	 * formats that are supported by this implementation:
	 * 1 - YYYY-MM-DD HH:mm:ss.SSS
	 * 2 - YYYY-MM-DDTHH:mm:ss.SSS
	 * 3 - YYYY-MM-DDTHH:mm:ss.SSSZ
	 * @param timestamp
	 * @throws ParseException
	 */
	private static Date parseDate(String timestamp)throws ParseException
	{

		// Returned when none of the three formats match, so bad input yields the current time
		// rather than an error.
		Date returnDate = new Date();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// Non-lenient parsing rejects out-of-range fields such as month 13 or hour 25 instead of
		// rolling them over.
		sdf.setLenient(false);
		Calendar cal = Calendar.getInstance();
		cal.setLenient(false);
		sdf.setCalendar(cal);


		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		sdf2.setLenient(false);
		Calendar cal2 = Calendar.getInstance();
		cal2.setLenient(false);
		sdf2.setCalendar(cal2);


		// The trailing Z is matched as a literal and marks the time as UTC.
		SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		Calendar cal3 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal3.setLenient(false);
		sdf3.setCalendar(cal3);

		// Formats are tried in order: space separator, then 'T' with a trailing Z, then 'T'. The
		// Z form goes before the plain 'T' form, which would also match it and ignore the Z.
		try{
			returnDate = sdf.parse(timestamp);
		}
		catch(ParseException pe)
		{
			try{
				returnDate = sdf3.parse(timestamp);

			}
			catch(ParseException pe2)
			{
				try{
					returnDate = sdf2.parse(timestamp);
				}
				catch(ParseException pe3)
				{
					pe3.printStackTrace();
				}
			}
		}

		return returnDate;
	}


	/**
	 * Parse the optimize connection retrial count. 
	 * If the retry count was not provided or the format 
	 * is invalid, fall back to the default value (DEFAULT_OPT_CONN_RETRY).
	 * 
	 * @param retryCount
	 */
	public static int parseRetryCount(String retryCount)
	{

		int retryCnt = DEFAULT_OPT_CONN_RETRY;

		try{
			// Null or non-numeric input gives 3: "5" gives 5 and "abc" gives 3. Negative numbers
			// are returned unchanged.
			retryCnt = retryCount != null ? Integer.parseInt(retryCount) : DEFAULT_OPT_CONN_RETRY;
		}catch(NumberFormatException ne){}

		return retryCnt;
	}
	/**
	 * Method to call debug log with an appropriate message code
	 * and log level.
	 * KPI related logs will use a HEX 270F code .
	 * @param message
	 */
	private static void log(String message) {
		JournalLogger.logDebugPlus(1, 9999, 0, message);
	}

	/**
	 * Method to log the info
	 * @param message
	 */
	private static void logInfo(String message) {
		JournalLogger.logDebug(9999, 0,message);
	}

	private Mapi getMapiInstance()
	{
		// Created once with the URL current at that moment. Later URL changes do not replace the
		// instance.
		if(mapiInstance == null){
			mapiInstance = new Mapi(getJMSURL());
		}
		return mapiInstance;
	}

	/**
	 * this enum lists the definitions that are removed
	 * through the mapi deleteMetadata method
	 *
	 */
	public enum DEFINITIONS{
		/**
		 * deleteDefinitions walks these in declaration order. DIM's name is the same string as the
		 * rule-name event attribute.
		 */
		DIM(BLAZE_RULE_CHANGE_KPI_ATTR_NAME, MetadataType.DIMENSION_DEF), 
		EVENTMAP("Business Rule Metrics", MetadataType.EVENT_MAP), 
		HIERARCHY("Business Rule Hierarchy", MetadataType.HIERARCHY), 
		KPI("Business Rule Update", MetadataType.KPI_DEF), 
		RULE("Business Rule Update Rule", MetadataType.RULE);
		
		private String name;
		private MetadataType metadataType;

		private DEFINITIONS(String name, MetadataType metadataType) 
		{
			this.name = name;
			this.metadataType = metadataType;
		}
		
		public String getName()
		{
			return this.name;
		}
		
		public MetadataType getMetadataType()
		{
			return this.metadataType;
		}
	}
	/**
	 * Callback implementation for IValidationCallback
	 */
	public static class ValidationCallbackImpl implements IValidationCallback
	{
		private volatile boolean done = false;
		private volatile boolean success = false;
		private String str1 = null;
		private String str2 = null;
		private String reason = null;

		@Override
		public void failed(String s1, String s2, String s3)
		{
			this.success = false;
			this.str1 = s1;
			this.str2 = s2;
			this.reason = s3;
			// done is set last, after success and reason, in both callbacks.
			this.done = true;
		}

		@Override
		public void success(String s1, String s2, String s3)
		{
			this.success = true;
			this.str1 = s1;
			this.str2 = s2;
			this.reason = s3;
			this.done = true;
		}

		public boolean isDone()
		{
			return done;
		}

		public String getReason()
		{
			return reason;
		}

		public String getStr1()
		{
			return str1;
		}

		public String getStr2()
		{
			return str2;
		}

		public boolean isSuccess()
		{
			return success;
		}

	}

	/**
	 * Callback implementation for IMetadataNamesCallback
	 */
	public static class NamesCallbackImpl implements IMetadataNamesCallback
	{
		private volatile boolean done = false;
		private volatile boolean success = false;
		private String message = null;
		private Collection<String> names;
		private MetadataType type = null;

		@Override
		public void failed(MetadataType type, String m)
		{
			// names is left null when the call fails.
			this.success = false;
			this.type = type;
			this.message = m;
			this.done = true;
		}

		@Override
		public void processed(MetadataType type, Collection<String> m)
		{
			for (String cur : m)
			{
				this.success = true;
				this.type = type;
				this.names = m;
				this.done = true;
			}
		}

		public boolean isDone()
		{
			return done;
		}

		public String getMessage()
		{
			return message;
		}

		public Collection<String> getNames()
		{
			return names;
		}

		public boolean isSuccess()
		{
			return success;
		}

		public MetadataType getType()
		{
			return type;
		}

	}

}
