package config;

import core.queue.model.WorkerConfig;

import java.util.ArrayList;
import java.util.List;

public class StartupChecks {
	
	public static final Integer defaultTimeout = 600000;
	public static final Integer defaultSleep = 600000;
	
	private static List<WorkerConfig> categories;
	
	public static List<WorkerConfig> getCategories()
	{
		if( categories == null )
			loadCategories();
		
		return categories;
	}
	
	public static synchronized void loadCategories()
	{
		if( categories != null)
			return;
		
		categories = buildCategories();
	}
	
	public static List<WorkerConfig> buildCategories()
	{
		List<WorkerConfig> newCategories = new ArrayList<>();
		
		newCategories.add(new WorkerConfig("pos", "Caixa", 5, AppConfig.posTtlMs, false, AppConfig.posTtlMs, "fail", true));
		newCategories.add(new WorkerConfig("invoice", "Notas Fiscais", 10, AppConfig.standardLimit, true, AppConfig.invoiceTtlMs, null, false));
		newCategories.add(new WorkerConfig("coupon", "Fichas", null, AppConfig.standardLimit, true, AppConfig.couponTtlMs, null, false));
		newCategories.add(new WorkerConfig("push", "Realtime", 10, AppConfig.standardLimit, true, AppConfig.pushTtlMs, null, false));
		newCategories.add(new WorkerConfig("fail", "Falha", null, AppConfig.standardLimit, false, AppConfig.failTtlMs, null, true));
		newCategories.add(new WorkerConfig("integration", "Integrações", 100, AppConfig.standardLimit, true, AppConfig.integrationTtlMs, null, true));
		newCategories.add(new WorkerConfig("logs", "Logs", 10, AppConfig.standardLimit, true, AppConfig.logsTtlMs, null, false));
		
		return newCategories;
		
	}
}
