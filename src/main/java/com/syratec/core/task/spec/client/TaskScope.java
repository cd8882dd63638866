package com.syratec.core.task.spec.client;

import java.util.ArrayList;
import java.util.List;

public class TaskScope {
	//A task instance will always be attached to a farm,domain and data center
	public static final int APPLICATION_INSTANCE = 0;
	
	//Farm is specified as part of the task
	public static final int FARM = 1;
	
	//Domain is specified as part of the task
	public static final int DOMAIN = 2;
	
	// In this case both farm and domain needs to be specified by the task 
	public static final int FARM_DOMAIN = 3;
	
	public static final int APPLICATION_INSTANCES = 4;
		
	//This scope will run task on particular dc
	public static final int DATA_CENTER = 5;
	
	//Private constructor to avoid instantiation
	private TaskScope(){}

	/**
	 * Holds every constant above in ascending order, 0 to 5. A new scope constant must also be
	 * added in the block below, or getValidScopeList will not report it.
	 */
	private final static List<Integer> scopeList;
	static{
	  scopeList =  new ArrayList<Integer>();
		scopeList.add(APPLICATION_INSTANCE);
		scopeList.add(FARM);
		scopeList.add(DOMAIN);
		scopeList.add(FARM_DOMAIN);
		scopeList.add(APPLICATION_INSTANCES);
		scopeList.add(DATA_CENTER);
	}
	public static List<Integer> getValidScopeList(){
		return scopeList;
	}
	
}
