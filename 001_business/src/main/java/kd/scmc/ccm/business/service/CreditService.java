/*
 * Runs credit control for bills. It finds the credit schemes that apply to a bill's credit
 * organizations and operation, and turns bills into journal groups through CreditPluginProxy. It
 * then takes a Lock keyed by scheme id and dimension value, validates the archives, and checks or
 * updates them. Last, it deletes or saves journals and saves archives through CreditServiceFacade.
 * Each bill-driven entry point builds a CreditContext and publishes it with CreditContext.set
 * before schemes are read, and scheme matching uses that context's entity key, operate key and
 * action. The dimension-level sum queries read ccm_archive rows active today, add temp archive
 * quotas to their related normal archive, and for day and overdue sums fold overdue bill rows into
 * an earliest date and a summed amount per scheme and dimension value.
 */
package kd.scmc.ccm.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.ccm.business.analysesum.AnalyseSumOverdueBillQueryHelper;
import kd.scmc.ccm.business.analysesum.QueryAmountSumResult;
import kd.scmc.ccm.business.analysesum.QueryDaySumResult;
import kd.scmc.ccm.business.analysesum.QueryOverdueAmtResult;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.ArchiveValidator;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.balance.CreditBalanceQuerier;
import kd.scmc.ccm.business.balance.QueryBalanceResult;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.plugin.CreditPluginProxy;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.scheme.SchemeValidator;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.DimensionReader;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.common.util.Lock;

/**
 * 信控检查服务（可用额度、检查、预占、扣减、释放）
 *
 * Entry points for credit control on bills. It covers balance queries, checks, and the
 * forward and reverse balance updates that pre-occupy, deduct and release credit. It also
 * rebuilds journals and offers archive-level sum queries by dimension.
 */
public class CreditService {

	private static final Log logger = LogFactory.getLog(CreditService.class);

	/**
	 * Source of schemes, entity configs and journals, and the target of journal and archive
	 * persistence. The no-argument constructor builds its own, and the other uses one supplied by
	 * the caller.
	 */
	private CreditServiceFacade facade;

	public CreditService() {
		facade = new CreditServiceFacade();
	}

	public CreditService(CreditServiceFacade facade) {
		this.facade = facade;
	}

	/**
	 * 查询可用额度
	 */
	public List<QueryBalanceResult> queryBalance(DynamicObject bill) {
	
		long queryBalanceBeginTime = System.currentTimeMillis();
		logger.info("信用查询可用额度 queryBalance begin : " + new Date(queryBalanceBeginTime));
		// The entity key comes from the bill's data entity type and is what scheme matching
		// compares against strategy entity keys.
		String entityKey = bill.getDataEntityType().getName();

		logger.info("信用查询可用额度 queryBalance entityKey : " + entityKey);
		
		// QUERYBALANCE makes isOpMatch accept any strategy for this entity, so no operate key is
		// needed here and none is set.
		CreditContext context = new CreditContext();
		context.setEntityKey(entityKey);
		context.setCreditAction("QUERYBALANCE");
		CreditContext.set(context);

		logger.info("信用查询可用额度 queryBalance billid : " + bill.getPkValue());
		
		List<CreditScheme> creditSchemes = getSchemes(new DynamicObject[] { bill }, context, facade);
		List<QueryBalanceResult> resultList = new LinkedList<>();
		// When no scheme applies, the caller gets a single result carrying only the not-controlled
		// message instead of an empty list.
		if (ObjectUtils.isEmpty(creditSchemes)) {
			QueryBalanceResult uncontrolledResult = new QueryBalanceResult();
			uncontrolledResult.setMessage(ResManager.loadKDString("该组织不参与信用管控。", "CreditService_0", "scmc-ccm-business", new Object[0]));
			resultList.add(uncontrolledResult);
			logger.info("信用查询可用额度 queryBalance creditSchemes is null : " + uncontrolledResult.getMessage());
			return resultList;
		}
		// A fresh querier per scheme; results from all schemes are appended in scheme order.
		for (CreditScheme scheme : creditSchemes) {
			CreditBalanceQuerier querier = new CreditBalanceQuerier(facade);
			List<QueryBalanceResult> queryResults = querier.queryBalance(scheme, bill);
			resultList.addAll(queryResults);
		}
		return resultList;
	}
	
	/**
	 * Queries balances for a known scheme without a bill. Each string becomes a DimensionValue of
	 * the scheme's dimension via setValue, and no CreditContext is created on this path.
	 */
	public List<QueryBalanceResult>  queryBalancebyScheme(Long schemeId,Set<String> dimensionvalueStrs){
		Set<DimensionValue> dimensionValues = new HashSet<>(dimensionvalueStrs.size());
		CreditScheme scheme= this.facade.getScheme(schemeId); 
		for(String dimensionvalueStr: dimensionvalueStrs) {
			DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
			dimensionValue.setValue(dimensionvalueStr);
			dimensionValues.add(dimensionValue);
		}
		CreditBalanceQuerier querier = new CreditBalanceQuerier(facade);
		return querier.queryBalance(scheme,dimensionValues);
	}
	

	/**
	 * 检查（支持单笔、多笔，支持受影响方案）
	 * 
	 * @param bills
	 * @param operateKey
	 * @return
	 */
	public List<CheckResult> check(DynamicObject[] bills, String operateKey) {
		// Null or empty input returns an empty list before any context is published.
		if (bills == null || bills.length == 0) {
			return new ArrayList<>(0);
		}

		// CHECK limits matching schemes to those whose strategy for this entity lists operateKey
		// among its check operations.
		CreditContext context = createContext(bills, operateKey, "CHECK");
		// 根据信用单元获取方案
		List<CreditScheme> schemes = getSchemes(bills, context, facade);
		// An invalid scheme aborts the whole check with KDBizException before any lock is taken.
		checkScheme(schemes);
		List<CheckResult> results = new LinkedList<>();
		List<DynamicObject> billList = Arrays.asList(bills);
		// One Lock collects every key taken across all schemes. Nothing releases keys from earlier
		// schemes until the finally block closes it.
		Lock lock=new Lock();

		// Set when a scheme reaches locking. If no scheme does, it stays 0 and the logged duration
		// equals the close time itself.
		long checktryLockTime=0l;

		try {
			ArchiveValidator validator = new ArchiveValidator();
			for (CreditScheme scheme : schemes) {
				CreditPluginProxy pluginProxy = new CreditPluginProxy(scheme, context, facade);
				// 创建流水
				List<JournalGroup> journalGroups = pluginProxy.buildJournals(billList);
				List<DimensionValue> dimensionValues = getDimensionValues(journalGroups);
				// This first load and validation run without any key held and only report invalid
				// archives early. The archives used for the real check are loaded again after
				// locking.
				ArchiveCollection preloadArchives=pluginProxy.loadArchives(dimensionValues);
				//提前校验，拦截效率
				List<CheckResult> preloadValidateResult=validator.validate(journalGroups, preloadArchives);
				results.addAll(preloadValidateResult);

				// With no archives for these dimension values the scheme has nothing to check, so
				// it takes no lock.
				if (ObjectUtils.isEmpty(preloadArchives)) {
					continue;
				}

				checktryLockTime=System.currentTimeMillis();
				logger.info("检查信用余额 check---tryLock begin : " + checktryLockTime +"("+"{})"+new Date( checktryLockTime));
				// tryLock removes groups whose key cannot be taken and adds a failure result for
				// each. Only the remaining groups are validated and checked below.
				tryLock(journalGroups,lock,results );//分布式锁
				// 预加载档案
				ArchiveCollection archives = pluginProxy.loadArchives(dimensionValues);

				// 校验档案是否合法
				List<CheckResult> validateResult = validator.validate(journalGroups, archives);
				results.addAll(validateResult);

				// 核对档案是否足够
				List<CheckResult> checkResults = pluginProxy.check(journalGroups, archives);
				results.addAll(checkResults);
			}
			return results;
		} finally {
			// Runs on success and on exception, so a thrown KDBizException or plugin failure still
			// closes the lock.
			lock.close();//释放锁&最终释放
			long closeLockTime=System.currentTimeMillis();
			logger.info("检查信用余额 check---本次分布式锁（创建时间） ： " + checktryLockTime+"("+"{})",new Date(checktryLockTime));
			logger.info("检查信用余额 check---本次分布式锁（释放时间） ： " + closeLockTime+"("+"{})",new Date(closeLockTime));
			logger.info("检查信用余额 check---本次分布式锁（创建到全部释放）耗时 ： " + (closeLockTime-checktryLockTime) + "ms。");
		}
	}

	/**
	 * Walks every journal of every group and tries its key, scheme id and dimension value string
	 * joined by a colon: scheme 101 with value "A" gives "101:A". On the first key that cannot be
	 * taken, the group gets a failed CheckResult with its bill number and is removed from the
	 * caller's list. Keys the group obtained before that stay with the Lock until the caller
	 * closes it. A null or empty list is left untouched.
	 */
	private void tryLock(List<JournalGroup> journalGroups,Lock lock,List<CheckResult> results ) {
		if(journalGroups==null || journalGroups.size()<1) {
			logger.info("CreditService.tryLock 入参流水组 journalGroups is null");
			return;
		}
		for (Iterator<JournalGroup>  journalGroupiterator= journalGroups.iterator( ) ;journalGroupiterator.hasNext();) {
			JournalGroup journalGroup= journalGroupiterator.next();
			for ( Journal journal : journalGroup.getJournals()) {
				String lockKey=journal.getScheme().getId()+":"+journal.getDimensionValue().getValue();
				logger.info("CreditService.tryLock构造lockkey用于判断是否存在并发锁，lockkey(schemeid:dimensionvalue) ： {}", lockKey);
				if(!lock.tryLock(lockKey)) {
					CheckResult checkResult = new CheckResult(journalGroup.getScheme(), journalGroup.getMainEntityKey());
					checkResult.setSuccess(false);
					checkResult.setBillno(journalGroup.getBillNo());
					String messageTemplate= ResManager.loadKDString("单据对应的信用档案存在并发锁（%s），请稍后再试。", "CreditService_3", "scmc-ccm-business", new Object[0]);
					checkResult.setMessage(String.format(messageTemplate,lockKey));
					logger.info("CreditService.tryLock已尝试10次获取锁失败: {}",messageTemplate);
					logger.info("CreditService.tryLock存在并发锁，并移除了当前流水组--单据类型：{} , 单据编号 ：{} ",
							journalGroup.getMainEntityKey(),journalGroup.getBillNo());
					results.add(checkResult);
					// Removal goes through the iterator because the list is being iterated. The
					// break skips the group's remaining journals, since the group is already
					// rejected.
					journalGroupiterator.remove();
					logger.info("CreditService.tryLock存在并发锁，移除当前流水组成功！");
					break;
				}else {
					logger.info("CreditService.tryLock不存在并发锁，且流水(journal)信息如下：");
					logger.info("单据类型：{} ，单据编号：{} ，操作：{} ，信用方向：{} ，本次信用额度：{} ",
							journal.getMainEntityKey(),journal.getBillNo(),journal.getOp(),journal.getDirection(),journal.getAmount());
				}
			}
		}
	}

	/**
	 * 校验方案合法性
	 * 
	 * @param schemes
	 */
	private void checkScheme(List<CreditScheme> schemes) {
		// Stops at the first scheme that fails SchemeValidator and throws its message. Valid
		// schemes add nothing to any result list.
		SchemeValidator schemeValidator = new SchemeValidator();
		for (CreditScheme scheme : schemes) {
			CheckResult validateResult = schemeValidator.validate(scheme);
			if (!validateResult.isSuccess()) {
				throw new KDBizException(validateResult.getMessage());
			}
		}
	}

	/**
	 * 扣减信用余额
	 * 
	 * @param bills
	 * @param operateKey
	 * @return
	 */
	public List<CheckResult> reduceBalance(DynamicObject[] bills, String operateKey) {
		// Shares its path with increaseBalance. Whether the balance goes down or up, and whether
		// journals are saved or deleted, is decided inside update from the operate key and the
		// scheme's update operation, not by which of the two is called.
		logger.info("扣减信用余额 reduceBalance begin : " + System.currentTimeMillis());
		return update(bills, operateKey);
	}

	/**
	 * 增加信用余额
	 * 
	 * @param bills
	 * @param operateKey
	 * @return
	 */
	public List<CheckResult> increaseBalance(DynamicObject[] bills, String operateKey) {
		logger.info("增加信用余额 increaseBalance begin : " + System.currentTimeMillis());
		return update(bills, operateKey);
	}

	/**
	 * 预占、扣减、释放（包含正向、反向，由操作编码决定）
	 * 
	 * @param bills
	 * @param operateKey
	 * @return
	 */
	public List<CheckResult> update(DynamicObject[] bills, String operateKey) {
		long beginupdatetime=System.currentTimeMillis();

		logger.info("更新信用余额update begin:" + beginupdatetime);

		// Empty input returns before any context or scheme lookup.
		if (bills == null || bills.length == 0) {
			return new ArrayList<>(0);
		}
		// UPDATE matches a strategy when operateKey equals its update operation or is one of its
		// reverse operations.
		CreditContext context = createContext(bills, operateKey, "UPDATE");
		logger.info("更新信用余额 update createContext:" + SerializationUtils.toJsonString(context));

		List<CreditScheme> schemes = getSchemes(bills, context, facade);
		logger.info("更新信用余额 update getSchemes scheme.size : {}", schemes != null ? schemes.size() : 0);

		// Throws on the first invalid scheme, before locking or writing anything.
		checkScheme(schemes);
		logger.info("更新信用余额 update checkScheme 校验方案状态finished!" );

		
		List<CheckResult> results = new LinkedList<>();
		// Journal groups and archives are collected across all schemes. The facade writes below
		// run only after every scheme has been processed without an exception.
		List<JournalGroup> saveableJournalGroups = new LinkedList<>();
		List<JournalGroup> deleteableJournalGroups = new LinkedList<>();
		List<CreditArchive> updateableArchives = new LinkedList<>();

	    // Bill ids select the previously saved journals in the reverse case; repeated ids collapse
	    // in the set.
	    Set<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
	    logger.info("更新信用余额 update billIds.size: {}", billIds != null ? billIds.size():0);
	    
		List<DynamicObject> billList = Arrays.asList(bills);
		Lock lock=new Lock();
		long updatetryLockTime=0l;//分布式锁
		try {

			long beginupdateLocktime=System.currentTimeMillis();
			logger.info("更新信用余额 update lock begin time: " + new Date(beginupdateLocktime));
			ArchiveValidator validator = new ArchiveValidator();
			for (CreditScheme scheme : schemes) {

				long beginloopschemetime=System.currentTimeMillis();	
				logger.info("更新信用余额 update begin loop schemes : " + new Date(beginloopschemetime));

				// A scheme reaching here matched in isSchemeMatch, so operateKey is either this
				// update operation or one of the reverse operations, and any difference means
				// reverse. With update operation "audit" and operateKey "unaudit", isReverse is
				// true.
				String updateOp = scheme.getBillStrategy(context.getEntityKey()).getUpdateOp();
				boolean isReverse = !Objects.equals(updateOp, context.getOperateKey());
				logger.info(
						"更新信用余额 update loop scheme id : " 
								+ scheme.getId() +"-----本次更新操作 : "+ updateOp + "----- 是否反向操作 : " +isReverse);

				CreditPluginProxy pluginProxy = new CreditPluginProxy(scheme, context, facade);

				long beginbuildjournaltime=System.currentTimeMillis();	
				logger.info("更新信用余额 update beginbuildjournal : " + new Date(beginbuildjournaltime));

				List<JournalGroup> journalGroups = null;
				// A reverse run builds nothing from the bills. It loads the journals saved under
				// updateOp for these bill ids, queues them for deletion and hands them to the
				// plugin with isReverse true.
				if (isReverse) {
					// 反向操作：加载已保存的流水，待删除
					journalGroups = facade.loadJournals(scheme, context.getEntityKey(), updateOp, billIds);
					logger.info(
							"更新信用余额 update---scheme id : " 
							+ scheme.getId() +"----- 反向操作 loadJournals " );
					// A null result adds nothing to the queue; getDimensionValues and tryLock
					// below treat null as no groups.
					if(journalGroups != null) {

					deleteableJournalGroups.addAll(journalGroups);

					logger.info(
							"更新信用余额 update---scheme id : " 
							+ scheme.getId() +"----- 反向操作 loadJournals 本次循环构造的流水组deleteableJournalGroups完成，数量为 : {}",journalGroups.size());
					}else {

						logger.info(
								"更新信用余额 update---scheme id : " 
								+ scheme.getId() +"----- 反向操作 loadJournals 本次循环构造的流水组deleteableJournalGroups完成，数量为 : {}",0);
					}
				} else {
					// 正向操作
					journalGroups = pluginProxy.buildJournals(billList);

					logger.info(
							"更新信用余额 update---scheme id : " 
							+ scheme.getId() +"----- 正向操作 buildJournals " );
					
					// Forward groups are queued for saving before locking. Groups later dropped by
					// tryLock or validation are taken back out by the removeIf after validation.
					if( journalGroups != null) {
					saveableJournalGroups.addAll(journalGroups);
					logger.info(
							"更新信用余额 update---scheme id : " 
							+ scheme.getId() +"----- 正向操作 buildJournals 本次循环构造的流水组saveableJournalGroups完成，数量为 : {}",journalGroups.size());
					}else {
						logger.info(
								"更新信用余额 update---scheme id : " 
								+ scheme.getId() +"----- 正向操作 buildJournals 本次循环构造的流水组saveableJournalGroups完成，数量为 : {}",0);						
					}
				}

				// Gathered before locking and used only for the lock-free preload.
				List<DimensionValue> dimensionValues = getDimensionValues(journalGroups);
				logger.info(
						"更新信用余额 update---本次维度成员值dimensionValues: " 
								+ (dimensionValues != null
										? SerializationUtils.toJsonString(dimensionValues)	: "空"));

				ArchiveCollection preloadArchives=pluginProxy.loadArchives(dimensionValues);

				List<CheckResult> preloadValidateResult= validator.validate(journalGroups, preloadArchives, true);
				results.addAll(preloadValidateResult);

				logger.info(
						"更新信用余额 update---检查档案合法性 ArchiveValidator.validate : " 
								+ SerializationUtils.toJsonString(preloadValidateResult));
      
				// With no archives this scheme takes no lock and is not updated, but its journal
				// groups queued above stay queued and are still saved or deleted after the loop.
				if (ObjectUtils.isEmpty(preloadArchives)) {
					logger.info(
							"更新信用余额 update---preloadArchives : " 
									+ "没有后台档案 不需要后续检查了");
					continue; 
				} 

				updatetryLockTime=System.currentTimeMillis();				logger.info(
						"更新信用余额 update---tryLock begin : " 
								+ updatetryLockTime +"("+"{})"+new Date( updatetryLockTime) );
				// Removes groups whose key cannot be taken from journalGroups and records a
				// failure for each.
				tryLock(journalGroups,lock,results);

				logger.info(
						"更新信用余额 update---tryLock end : " 
								+ System.currentTimeMillis());

				// 预加载档案
				logger.info(
						"更新信用余额 update---loadArchives begin ："
								+ System.currentTimeMillis());
				// Dimension values are gathered again from the groups left after tryLock, so
				// archives only rejected bills would touch are not loaded.
				ArchiveCollection archives = pluginProxy.loadArchives(getDimensionValues(journalGroups));
				logger.info(
						"更新信用余额 update---loadArchives end : " 
								+ System.currentTimeMillis());

				// 校验档案合法性
				List<CheckResult> validateResult = validator.validate(journalGroups, archives, true);
				results.addAll(validateResult);
				// A bill that tryLock or the validator removed is left out of the writes too, so its
				// journals are neither saved nor deleted while its archives stay unchanged.
				List<JournalGroup> lockedGroups = journalGroups;
				(isReverse ? deleteableJournalGroups : saveableJournalGroups)
						.removeIf(group -> group.getScheme() == scheme && !lockedGroups.contains(group));

				// 更新档案
				List<CheckResult> updateResults = pluginProxy.update(journalGroups, archives, isReverse);
				results.addAll(updateResults);
				// Every archive loaded for the scheme is queued for saving, whether or not the
				// plugin changed it.
				updateableArchives.addAll(archives.values());
			}

			// Deletes run first, then journal saves, then archive saves, all after the loop has
			// finished for every scheme.
			facade.deleteJournals(deleteableJournalGroups);
			facade.saveJournals(saveableJournalGroups);
			facade.saveArchives(updateableArchives);
			return results;
		} finally {
			// Closed after the writes have returned or thrown, so the keys cover the whole read,
			// update and write span.
			lock.close();
			long closeLockTime=System.currentTimeMillis();
			logger.info("更新信用余额 update---本次分布式锁（创建时间） ： " + updatetryLockTime+"("+"{})",new Date(updatetryLockTime));
			logger.info("更新信用余额 update---本次分布式锁（释放时间） ： " + closeLockTime+"("+"{})",new Date(closeLockTime));
			logger.info("更新信用余额 update---本次分布式锁（创建到）耗时 ： {} ms。", closeLockTime - updatetryLockTime);
		}
	}

	/**
	 * 获取流水中的维度成员值
	 * 
	 * @param journals
	 * @return
	 */
	private List<DimensionValue> getDimensionValues(List<JournalGroup> journals) {
		// Flattens one value per journal in group order and keeps duplicates. Null input gives an
		// empty list, which covers reverse loads that returned null.
		List<DimensionValue> dimensionValues = new LinkedList<>();
		if (journals == null) {
			return dimensionValues;
		}
		for (JournalGroup journalGroup : journals) {
			for (Journal journal : journalGroup.getJournals()) {
				dimensionValues.add(journal.getDimensionValue());
			}
		}
		return dimensionValues;
	}

	/**
	 * 创建信控上下文
	 * 
	 * @param bills
	 * @return
	 */
	private CreditContext createContext(DynamicObject[] bills, String operateKey, String creditAction) {
		// Only bills[0] is read, so callers must pass at least one bill, and every bill is treated
		// as that entity type. The context is both published through CreditContext.set and
		// returned.
		String entityKey = bills[0].getDataEntityType().getName();
		CreditContext context = new CreditContext();
		context.setEntityKey(entityKey);
		context.setOperateKey(operateKey);
		context.setCreditAction(creditAction);
		CreditContext.set(context);
		return context;
	}

	/**
	 * 根据单据获取信控方案
	 * 
	 * @param bills
	 * @param context
	 * @param creditServiceFacade
	 * @return
	 */
	private List<CreditScheme> getSchemes(DynamicObject[] bills, CreditContext context,
	                                      CreditServiceFacade creditServiceFacade) {
		// Schemes are gathered for every credit organization found on the bills. A scheme returned
		// for several of those organizations is kept once, by id, in first-seen order. Schemes
		// whose strategies do not match are noted in the monitor and left out.
		Set<Long> creditUnits = getBillOrgIds(bills, context, creditServiceFacade);
		Monitor.getDebugInfo().setOrgIds(creditUnits);
		List<CreditScheme> allSchemes = new LinkedList<>();
		for (Long orgId : creditUnits) {
			List<CreditScheme> schemes = creditServiceFacade.getSchemes(orgId);
			for (CreditScheme scheme : schemes) {
				if (isSchemeMatch(scheme, context)) {
					addIfAbsent(scheme, allSchemes);
				} else {
					Monitor.getDebugDetail(scheme).info(getClass(), "scheme not match");
				}
			}
		}
		return allSchemes;
	}

	/**
	 * 获取单据上的信用组织Id（注意不是管理组织）
	 * 
	 * @param bills
	 * @param context
	 * @param creditServiceFacade
	 * @return
	 */
	private Set<Long> getBillOrgIds(DynamicObject[] bills, CreditContext context,
	                                CreditServiceFacade creditServiceFacade) {
		// If the org field sits in an entry, every row of every bill is scanned; otherwise the
		// header field is read. Bills or rows with no org are skipped and the set drops repeats,
		// so two bills of org 5 and one of org 8 give {5, 8}. No org on any bill gives an empty
		// set and therefore no schemes.
		EntityConfig config = creditServiceFacade.getConfig(context.getEntityKey());
		Set<Long> creditUnits = new HashSet<>();
		Field orgField = config.getOrgField();

		if (orgField.getEntryKey() != null) {
			for (DynamicObject bill : bills) {
				DynamicObjectCollection entry = bill.getDynamicObjectCollection(orgField.getEntryKey());
				for (DynamicObject row : entry) {
					DynamicObject creditUnit = row.getDynamicObject(orgField.getKey());
					if (creditUnit != null) {
						creditUnits.add(creditUnit.getLong("id"));
					}
				}
			}
		} else {
			for (DynamicObject bill : bills) {
				DynamicObject creditUnit = bill.getDynamicObject(orgField.getKey());
				if (creditUnit != null) {
					creditUnits.add(creditUnit.getLong("id"));
				}
			}
		}

		return creditUnits;
	}

	/**
	 * 判断信用方案是否匹配当前上下文（操作类型匹配）
	 * 
	 * @param scheme
	 * @param context
	 * @return
	 */
	private boolean isSchemeMatch(CreditScheme scheme, CreditContext context) {
		// Only strategies for the context's entity key are examined. Those whose operation does
		// not match are removed through the iterator of the list getBillStrategies returns, and
		// strategies for other entities are left in place. It returns true when at least one
		// strategy for this entity matches.
		List<BillStrategy> billStrategies = scheme.getBillStrategies();
		boolean isMatch = false;
		for (Iterator<BillStrategy> iterator = billStrategies.iterator(); iterator.hasNext();) {
			BillStrategy billStrategy = iterator.next();
			if (Objects.equals(billStrategy.getEntityKey(), context.getEntityKey())) {
				if (!isOpMatch(billStrategy, context)) {
					iterator.remove();
				} else {
					isMatch = true;
				}
			}
		}
		return isMatch;
	}

	private boolean isOpMatch(BillStrategy billStrategy, CreditContext context) {
		// An action other than CHECK, UPDATE or QUERYBALANCE matches no strategy.
		if ("CHECK".equals(context.getCreditAction())) {
			return billStrategy.getCheckOps().contains(context.getOperateKey());
		} else if ("UPDATE".equals(context.getCreditAction())) {
			return Objects.equals(context.getOperateKey(), billStrategy.getUpdateOp())
					|| billStrategy.getReverseOps().contains(context.getOperateKey());
		} else if ("QUERYBALANCE".equals(context.getCreditAction())) {
			return true;
		}
		return false;
	}

	private void addIfAbsent(CreditScheme scheme, List<CreditScheme> schemes) {
		// Compares ids rather than objects, so a second scheme object with the same id is dropped
		// and the first one kept.
		for (CreditScheme s : schemes) {
			if (Objects.equals(scheme.getId(), s.getId())) {
				return;
			}
		}
		schemes.add(scheme);
	}

	/**
	 * 重构流水
	 * 
	 * @param bills
	 * @param operateKey
	 * @return
	 */
	public List<CheckResult> rebuildJournal(DynamicObject[] bills, String operateKey) {
		// Same scheme lookup and validation as update, but each scheme is rebuilt by
		// rebuildJournal0, which writes its journals and archives before the next scheme starts. A
		// failure in a later scheme therefore leaves the earlier schemes' rebuilds written.
		if (bills == null || bills.length == 0) {
			return new ArrayList<>(0);
		}

		CreditContext context = createContext(bills, operateKey, "UPDATE");
		// 根据信用单元获取方案
		List<CreditScheme> schemes = getSchemes(bills, context, facade);
		checkScheme(schemes);
		try (Lock lock = new Lock()) {
			List<CheckResult> results = new LinkedList<>();
			for (CreditScheme scheme : schemes) {
				results.addAll(rebuildJournal0(scheme, context, bills));
			}
			return results;
		}
	}

	/**
	 * 重构流水
	 * 
	 * @param scheme
	 * @param bills
	 * @param operateKey
	 */
	public void rebuildJournal(CreditScheme scheme, DynamicObject[] bills, String operateKey) {
		// Rebuilds for a scheme the caller already holds. No scheme lookup or SchemeValidator
		// check is done, at least one bill is needed because createContext reads bills[0], and the
		// results of rebuildJournal0 are discarded.
		CreditContext context = createContext(bills, operateKey, "UPDATE");
		rebuildJournal0(scheme, context, bills);
	}

	private List<CheckResult> rebuildJournal0(CreditScheme scheme, CreditContext context, DynamicObject[] bills) {
		// The journals saved earlier under the context's operate key for these bills are reversed
		// and deleted, and fresh journals built from the current bills are applied and saved. Both
		// updates work on the same ArchiveCollection, so reversing an old 100 and applying a new
		// 120 on one archive meet on the same archive object before a single save.
		Set<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
		List<DynamicObject> billList = Arrays.asList(bills);
		try (Lock lock = new Lock()) {
			CreditPluginProxy pluginProxy = new CreditPluginProxy(scheme, context, facade);
			List<CheckResult> results = new LinkedList<>();
			// 加载历史流水
			List<JournalGroup> pastSavedJournals = facade.loadJournals(scheme, context.getEntityKey(),
					context.getOperateKey(), billIds);
			// Old groups are locked first. A group whose key cannot be taken is dropped from the
			// list and reported.
			tryLock(pastSavedJournals,lock,results );

			// 生成最新流水（正向）
			List<JournalGroup> journalGroups = pluginProxy.buildJournals(billList);
			tryLock(journalGroups,lock,results );

			// Archives are loaded for old and new dimension values together, so an archive touched
			// only by an old journal is still there for the reversal.
			List<DimensionValue> dimensionValues = getDimensionValues(journalGroups);
			List<DimensionValue> pastDimensionValues = getDimensionValues(pastSavedJournals);
			List<DimensionValue> allDimensionValues = new LinkedList<>();
			allDimensionValues.addAll(dimensionValues);
			allDimensionValues.addAll(pastDimensionValues);

			// 预加载档案
			ArchiveCollection archives = pluginProxy.loadArchives(allDimensionValues);

			// 校验档案合法性
			ArchiveValidator validator = new ArchiveValidator();
			// Only the new groups are validated; the old groups are reversed without an archive
			// validation.
			List<CheckResult> validateResult = validator.validate(journalGroups, archives);
			results.addAll(validateResult);
			// A bill that tryLock or the validator removed from either list is left out of both, so
			// its old journals and archive sums stay as they are.
			Set<String> failedBills = results.stream().map(CheckResult::getBillno).collect(Collectors.toSet());
			// Every bill number found in results is collected, whatever the result's success flag,
			// and groups with that bill number are dropped from both lists.
			pastSavedJournals.removeIf(group -> failedBills.contains(group.getBillNo()));
			journalGroups.removeIf(group -> failedBills.contains(group.getBillNo()));

			// 冲销流水
			pluginProxy.update(pastSavedJournals, archives, true);
			// 执行流水
			pluginProxy.update(journalGroups, archives, false);

			// 删除历史流水,保存最新流水，保存档案
			facade.deleteJournals(pastSavedJournals);
			// Old journals are deleted before the new ones are saved, and then every loaded
			// archive is saved, including archives no remaining journal touched.
			facade.saveJournals(journalGroups);
			facade.saveArchives(archives.values());
			return results;
		}
	}

	/**
	 * 查询信用额度
	 * 
	 * @param dimension
	 * @param dimensionValues
	 * @return
	 */
	public List<QueryAmountSumResult> queryAmountSum(String dimension, List<String> dimensionValues) {
		List<QueryAmountSumResult> results = new ArrayList<>();

		// A blank dimension number or no values returns an empty list without any query.
		if (StringUtils.isEmpty(dimension) || dimensionValues == null || dimensionValues.isEmpty()) {
			return results;
		}

		// The dimension must exist in ccm_dimension with a positive id; otherwise no archives are
		// read.
		QFilter dimensionFilter = new QFilter("number", "=", dimension);
		DynamicObject dimensionObject = BusinessDataServiceHelper.loadSingleFromCache("ccm_dimension",
				new QFilter[] { dimensionFilter });
		if (dimensionObject == null || dimensionObject.getPkValue() == null
				|| (Long) dimensionObject.getPkValue() <= 0L) {
			return results;
		}

		// The check type number limits the load to archives whose scheme has that check type and
		// which are active today.
		DynamicObject[] archives = queryArchives(dimension, dimensionValues, "KZFW001");
		if (archives != null) {
			// Only normal archives become result rows. Temp archives contribute their quota,
			// summed per related archive id.
			List<DynamicObject> normalArchives = getNormalArchives(archives);
			Map<Long, BigDecimal> tmpArchivesData = getTmpArchivesData(archives);
			for (DynamicObject archive : normalArchives) {
				QueryAmountSumResult result = new QueryAmountSumResult();

				Long archiveId = archive.getLong("id");
				DynamicObject scheme = archive.getDynamicObject("scheme");
				// Currency comes from the archive's scheme, so all rows of one scheme share it.
				DynamicObject currency = scheme.getDynamicObject("currency");
				String dimensionValue = archive.getString("dimensionvalue");
				BigDecimal quotaAmt = archive.getBigDecimal("quota");
				BigDecimal quotaTmpAmt = BigDecimal.ZERO;
				if(tmpArchivesData.get(archiveId) != null){
					quotaTmpAmt = tmpArchivesData.get(archiveId);
				}
				BigDecimal reduceAmt = archive.getBigDecimal("reducesum");
				BigDecimal increaseAmt = archive.getBigDecimal("increasesum");
				// Available equals quota plus temp quota minus reduced plus increased: quota 1000,
				// temp 200, reducesum 500 and increasesum 100 give 800.
				BigDecimal availableQuotaAmt = quotaAmt.add(quotaTmpAmt).subtract(reduceAmt).add(increaseAmt);

				result.setDimension(dimension);
				result.setDimensionValue(dimensionValue);
				result.setScheme(scheme.getString("name"));
				result.setSchemeId((Long) scheme.getPkValue());
				result.setCurrency(currency.getString("name"));
				result.setCurrencyId((Long) currency.getPkValue());
				result.setQuotaAmt(quotaAmt);
				result.setQuotaTmpAmt(quotaTmpAmt);
				result.setReduceAmt(reduceAmt);
				result.setIncreaseAmt(increaseAmt);
				result.setAvailableQuotaAmt(availableQuotaAmt);

				results.add(result);
			}
		}

		return results;
	}

	/**
	 * 查询信用日
	 * 
	 * @param dimension
	 * @param dimensionValues
	 * @return
	 */
	public List<QueryDaySumResult> queryDaySum(String dimension, List<String> dimensionValues) {
		List<QueryDaySumResult> results = new ArrayList<>();

		if (StringUtils.isEmpty(dimension) || dimensionValues == null || dimensionValues.isEmpty()) {
			return results;
		}

		QFilter dimensionFilter = new QFilter("number", "=", dimension);
		DynamicObject dimensionObject = BusinessDataServiceHelper.loadSingleFromCache("ccm_dimension",
				new QFilter[] { dimensionFilter });
		if (dimensionObject == null || dimensionObject.getPkValue() == null
				|| (Long) dimensionObject.getPkValue() <= 0L) {
			return results;
		}

		DynamicObject[] archives = queryArchives(dimension, dimensionValues, "KZFW002");
		if (archives != null) {
			List<DynamicObject> normalArchives = getNormalArchives(archives);
			Map<Long, BigDecimal> tmpArchivesData = getTmpArchivesData(archives);
			// Overdue data is built once for all normal archives, keyed by scheme id and then by
			// dimension value string.
			Map<Long, Map<String, Object[]>> overdueBillsMap = getOverdueBillsMap(normalArchives,
					(Long) dimensionObject.getPkValue());
			for (DynamicObject archive : normalArchives) {
				QueryDaySumResult result = new QueryDaySumResult();

				Long archiveId = archive.getLong("id");
				DynamicObject scheme = archive.getDynamicObject("scheme");
				Long schemeId = (Long) scheme.getPkValue();
				String dimensionValue = archive.getString("dimensionvalue");
				BigDecimal quotaDay = archive.getBigDecimal("quota");
				BigDecimal quotaTmpDay = BigDecimal.ZERO;
				if(tmpArchivesData.get(archiveId) != null){
					quotaTmpDay = tmpArchivesData.get(archiveId);
				}
				// Stays 0 unless an overdue entry for this scheme and value has a date and
				// DateUtils.getDiffDays from that date to now is positive. A count of 10 yields
				// 10, while 0 or a negative count keeps 0.
				BigDecimal maxOverdueDay = BigDecimal.ZERO;
				Map<String, Object[]> overdueBillsDataMap = overdueBillsMap.get(schemeId);
				if(overdueBillsDataMap != null){
					Object[] overdueBillsData = overdueBillsDataMap.get(dimensionValue);
					// Index 0 holds the earliest overdue date and index 1 the summed amount, as
					// built in getOverdueBillsMap.
					if(overdueBillsData != null && overdueBillsData[0] != null){
						Date	overdueBillsDate = (Date) overdueBillsData[0];
						Date now = new Date();
						int billOverdueDays = DateUtils.getDiffDays(overdueBillsDate,now);
						if(billOverdueDays>0) {
							maxOverdueDay = new BigDecimal(billOverdueDays);
						}
					}
				}

				result.setDimension(dimension);
				result.setDimensionValue(dimensionValue);
				result.setScheme(scheme.getString("name"));
				result.setSchemeId((Long) scheme.getPkValue());
				result.setQuotaDay(quotaDay);
				result.setQuotaTmpDay(quotaTmpDay);
				result.setMaxOverdueDay(maxOverdueDay);

				results.add(result);
			}
		}

		return results;
	}

	/**
	 * 查询信用逾期金额
	 * 
	 * @param dimension
	 * @param dimensionValues
	 * @return
	 */
	public List<QueryOverdueAmtResult> queryOverdueAmt(String dimension, List<String> dimensionValues) {
		List<QueryOverdueAmtResult> results = new ArrayList<>();

		if (StringUtils.isEmpty(dimension) || dimensionValues == null || dimensionValues.isEmpty()) {
			return results;
		}

		QFilter dimensionFilter = new QFilter("number", "=", dimension);
		DynamicObject dimensionObject = BusinessDataServiceHelper.loadSingleFromCache("ccm_dimension",
				new QFilter[] { dimensionFilter });
		if (dimensionObject == null || dimensionObject.getPkValue() == null
				|| (Long) dimensionObject.getPkValue() <= 0L) {
			return results;
		}

		DynamicObject[] archives = queryArchives(dimension, dimensionValues, "KZFW006");
		if (archives != null) {
			List<DynamicObject> normalArchives = getNormalArchives(archives);
			Map<Long, BigDecimal> tmpArchivesData = getTmpArchivesData(archives);
			Map<Long, Map<String, Object[]>> overdueBillsMap = getOverdueBillsMap(normalArchives,
					(Long) dimensionObject.getPkValue());
			for (DynamicObject archive : normalArchives) {
				QueryOverdueAmtResult result = new QueryOverdueAmtResult();

				Long archiveId = archive.getLong("id");
				DynamicObject scheme = archive.getDynamicObject("scheme");
				DynamicObject currency = scheme.getDynamicObject("currency");
				Long schemeId = (Long) scheme.getPkValue();
				String dimensionValue = archive.getString("dimensionvalue");
				BigDecimal quotaOverdueAmt = archive.getBigDecimal("quota");
				BigDecimal tmpOverdueAmt = BigDecimal.ZERO;
				// Temp quota for this archive is the sum of temp archive quotas whose relatedid is
				// its id, or 0 when there are none.
				if(tmpArchivesData.get(archiveId) != null){
					tmpOverdueAmt = tmpArchivesData.get(archiveId);
				}
				// The actual overdue amount is the summed scheme-currency amount at index 1. A
				// value with no overdue rows reports 0.
				BigDecimal actualOverdueAmt = BigDecimal.ZERO;
				Map<String, Object[]> overdueBillsDataMap = overdueBillsMap.get(schemeId);
				if(overdueBillsDataMap != null){
					Object[] overdueBillsData = overdueBillsDataMap.get(dimensionValue);
					if(overdueBillsData != null && overdueBillsData[1]!=null ){
						BigDecimal overdueBillsAmt = (BigDecimal)overdueBillsData[1];
						actualOverdueAmt = overdueBillsAmt;
					}
				}

				result.setDimension(dimension);
				result.setDimensionValue(dimensionValue);
				result.setScheme(scheme.getString("name"));
				result.setSchemeId((Long) scheme.getPkValue());
				result.setCurrency(currency.getString("name"));
				result.setCurrencyId((Long) currency.getPkValue());
				result.setQuotaOverdueAmt(quotaOverdueAmt);
				result.setTmpOverdueAmt(tmpOverdueAmt);
				result.setActualOverdueAmt(actualOverdueAmt);

				results.add(result);
			}
		}

		return results;
	}
	/**
	 * 逾期天数额度计算时，构造逾期列表
	 * return map 方案id， 维度成员值，逾期日期，逾期金额
	 */
	
	private Map<Long, Map<String,Object[ ]>>  getOverdueBillsMap(List<DynamicObject> normalArchives,Long dimensionId ) {
		// Maps each scheme id to a map from dimension value string to {earliest date, summed
		// amount} over overdue bill rows. Each scheme is handled once and uses only its first bill
		// strategy. A scheme with no strategies gets no entry, which the callers read as no
		// overdue data.
		Map<Long, Map<String,Object[ ]>> overdueBillsMap = new HashMap<>(16);
		DimensionReader dimensionReader = new DimensionReader();
		Dimension dimension = dimensionReader.getDimension(dimensionId);
		DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(dimension.getId());
		
		// The value list covers every normal archive passed in, not just one scheme's, and the
		// same list is used for each scheme's query.
		List<DimensionValue> dimensionValues =new LinkedList<>();
		for(DynamicObject  normalArchive:normalArchives) {
			DimensionValue dimensionValue = new DimensionValue(dimension);
			dimensionValue.setValue(normalArchive.getString("dimensionvalue"));
			dimensionValues.add(dimensionValue);
		}
		
		for (DynamicObject archive : normalArchives) {
			DynamicObject schemeObject = archive.getDynamicObject("scheme");
			Long schemeId = (Long) schemeObject.getPkValue();
			// 逾期日期和合计逾期金额
			SchemeReader schemeReader = new SchemeReader();
			CreditScheme scheme = schemeReader.getScheme(schemeId);
			Map<String, Object[]> overdueBillsDataMap = new HashMap<>();
			// Skips a scheme already handled for an earlier archive, so the query runs once per
			// scheme.
			if (overdueBillsMap.get(schemeId) != null
					|| (scheme.getBillStrategies() == null || scheme.getBillStrategies().isEmpty())) {
				continue;
			}
			BillStrategy billStrategy = scheme.getBillStrategies().get(0);

			String calculateDate = billStrategy.getCalculateDate();
			String calculateAmt = billStrategy.getCalculateAmt();
			String assingEntityKey = billStrategy.getAssingEntityKey();
			CreditServiceFacade facade=new CreditServiceFacade();
			EntityConfig entityConfig= facade.getConfig(assingEntityKey);
			// distinct drops repeated rows from the query result, so the same row is not added
			// twice.
			DataSet billDataSet = queryOverdueBills(scheme, dimension, dimensionValues, billStrategy).distinct();
			for (Row billDataRow : billDataSet) {

				// 获取方案维度成员值
				List<Role> roles = scheme.getDimension().getRoles();
				// The row's dimension value is rebuilt role by role from the assigned entity's
				// fields, so its string can be matched with archive dimension values.
				DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());

				for (Role role : roles) {
					Field field = entityConfig.getField(role.getElement());
					String entryKey = field.getEntryKey();
					String fullName = field.getFullName();
					String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(role.getRoleType());
					MainEntityType roleBDEntityType= MetadataServiceHelper.getDataEntityType(baseDataKey);
					// When the role's base data has a masterid property, values are master ids. A
					// reference field is read through its .masterid path, while a BigIntProp field
					// holds a plain id that is mapped below. For example, a BigIntProp value 42
					// becomes the masterid stored on base data row 42.
					if(roleBDEntityType!=null&&roleBDEntityType.findProperty("masterid")!=null ) {
						MainEntityType assEntityType= MetadataServiceHelper.getDataEntityType(assingEntityKey);
						if(!(assEntityType.getProperty(fullName) instanceof BigIntProp) ) {
							fullName=fullName+".masterid";
						}
					}

					StringBuilder fullNameStrBuf = new StringBuilder();
					// Entry fields are read as entryKey.fieldName in the row, so entry key "entry"
					// and field "customer.masterid" give "entry.customer.masterid".
					if (!StringUtils.isBlank(entryKey)) {
						fullNameStrBuf.append(entryKey).append('.');
					}
					fullNameStrBuf.append(fullName);
					Object roleValue = billDataRow.get(fullNameStrBuf.toString()); // 流水分录字段名称
					if(roleBDEntityType!=null&&roleBDEntityType.findProperty("masterid")!=null ) {
						MainEntityType assEntityType= MetadataServiceHelper.getDataEntityType(assingEntityKey);
						if((assEntityType.getProperty(fullName) instanceof BigIntProp) ) {

							// 获取主数据id
							QFilter q = new QFilter("id", "=", roleValue);
							DynamicObject masterRow=QueryServiceHelper.queryOne(baseDataKey, "masterid", new QFilter[] { q });
							// If no base data row has that id, the raw id is kept as the role
							// value.
							if (masterRow != null) {
								roleValue=masterRow.getLong("masterid");
							}
						}
					}


					// 处理唯一编码的维度成员值
					String roleType = role.getRoleType();
					// A CUSUNICODE role takes the id of the first ccm_cusunicode record whose
					// entry lists the customer. Without such a record, the customer value is kept.
					if ("CUSUNICODE".equals(roleType)) {
						DynamicObjectCollection cusunicodes = QueryServiceHelper.query("ccm_cusunicode",
								"id,entry.e_customer", new QFilter[] { new QFilter("entry.e_customer", "=", roleValue) });
						if (cusunicodes != null && !cusunicodes.isEmpty()) {
							roleValue = cusunicodes.get(0).getLong("id");
						}
					}
					dimensionValue.putValue(role, roleValue);
				}
				

				String dimensionString = dimensionValue.getValue();
				// A configured amount field gives the amount (else 0); a configured date field
				// gives the bill date (else "now"). A strategy may configure both.
				Date billCalculateDate = new Date();
				BigDecimal billCalculateAmt = BigDecimal.ZERO;
				
				// Amounts are converted to the scheme currency with a rate from the scheme's
				// exchange rate table for the current date, and a missing rate makes the amount 0.
				// For example, 100 in the bill currency at rate 7 becomes 700.
				if(!StringUtils.isEmpty(calculateAmt)) {
					billCalculateAmt = billDataRow.getBigDecimal(calculateAmt);
					Long billcurrency =  billDataRow.getLong("billcurrency");
					Long schemeCurrency =  scheme.getCurrency();
					Long schemeExratetable = scheme.getExchangeRateTable(); 
					if(schemeCurrency.longValue()!=billcurrency.longValue()) {
						BigDecimal rate = getRate(billcurrency, schemeCurrency, schemeExratetable, new Date());
						if(rate == null) {
							billCalculateAmt =BigDecimal.ZERO;
						}else {
							billCalculateAmt = billCalculateAmt.multiply(rate);
						}
					}
				}
				if(!StringUtils.isEmpty(calculateDate)) {
					billCalculateDate = billDataRow.getDate(calculateDate);
				}


				Object[] overdueBillsData; 
				// Merging keeps the earlier date and adds the amount: a row {day D, 100} followed
				// by a row {day E earlier than D, 50} for one value gives {E, 150}.
				if(overdueBillsDataMap.get(dimensionString) !=null) {
					overdueBillsData = overdueBillsDataMap.get(dimensionString);
					Date earliestDate =(Date)overdueBillsData[0];
					if(earliestDate.after(billCalculateDate)) {
						earliestDate=billCalculateDate;
					}

					BigDecimal billCalculateAmtSum = (BigDecimal) overdueBillsData[1];
					billCalculateAmtSum = billCalculateAmtSum.add(billCalculateAmt);

					overdueBillsData[0] =earliestDate;
					overdueBillsData[1] =billCalculateAmtSum;	
				}else {
					overdueBillsData = new Object[] { billCalculateDate,billCalculateAmt };
				}

				// Existing arrays are changed in place, so this put only matters for the first row
				// of a value.
				overdueBillsDataMap.put(dimensionString, overdueBillsData);
			}
			// A scheme whose query returned no rows still gets an empty map.
			overdueBillsMap.put(schemeId,overdueBillsDataMap);
		}
		return overdueBillsMap;
	}

	// 获取欠款明细数据
	private DataSet queryOverdueBills(CreditScheme scheme, Dimension dimension, List<DimensionValue> dimensionValues,
	                                  BillStrategy billStrategy) {
		// The helper receives the scheme, dimension, values and strategy with a selector list
		// holding only id.
		List<String> selectors = new LinkedList<>();
		selectors.add("id");
		AnalyseSumOverdueBillQueryHelper querier = new AnalyseSumOverdueBillQueryHelper();
		return querier.queryOverdueDayBills(scheme,  dimension, dimensionValues,  billStrategy, selectors);
	}
	
	private BigDecimal getRate(long srcCurrency,long  targetCurrency,long rateTable,Date   date) {
		// Returns 1 when no conversion is needed or it cannot be set up: equal currencies, a zero
		// currency or rate table id, or no date. Otherwise the platform rate is returned as it
		// comes, and the caller turns a null rate into a zero amount.
		if(srcCurrency==targetCurrency || srcCurrency==  0l || targetCurrency==  0l || rateTable == 0l|| date ==null) {
			return BigDecimal.ONE; 
		}
		
		BigDecimal rate= BaseDataServiceHelper.getExchangeRate(rateTable, srcCurrency,targetCurrency,date);
		return rate;
	}

	private DynamicObject[] queryArchives(String dimension, List<String> dimensionValues, String checkType) {
		// Active today means begindate is no later than the end of today and enddate is no earlier
		// than its start, so an archive ending today still counts. Archives of every type are
		// loaded, and the callers split normal from temp.
		QFilter dimensionFilter = new QFilter("dimension.number", "=", dimension);
		QFilter dimensionValueFilter = new QFilter("dimensionvalue", "in", dimensionValues);
		Date today = new Date();
		QFilter beginDateFilter = new QFilter("begindate", "<=", DateUtils.getEndOfDay(today));
		QFilter endDateFilter = new QFilter("enddate", ">=", DateUtils.getStartOfDay(today));
		QFilter schemeFilter = new QFilter("scheme.checktype.number", "=", checkType);
		DynamicObject[] archives = BusinessDataServiceHelper.load("ccm_archive",
				"id,scheme,dimension,dimensionvalue,quota,reducesum,increasesum,archivetype,relatedid", new QFilter[] {
						dimensionFilter, dimensionValueFilter, beginDateFilter, endDateFilter, schemeFilter });
		return archives;
	}

	private List<DynamicObject> getNormalArchives(DynamicObject[] archives) {
		// Keeps archives whose archivetype is normal, in load order; null input gives an empty
		// list.
		List<DynamicObject> normalArchives = new ArrayList<>();
		if (archives == null) {
			return normalArchives;
		}
		for (DynamicObject archive : archives) {
			String archiveType = archive.getString("archivetype");
			if ("normal".equals(archiveType)) {
				normalArchives.add(archive);
			}
		}
		return normalArchives;
	}
	
	private Map<Long ,BigDecimal> getTmpArchivesData(DynamicObject[] archives) {
		// Sums the quota of temp archives by relatedid: two temp archives with relatedid 7 and
		// quotas 50 and 30 give 7 mapped to 80, which the callers add to normal archive 7.
		Map<Long ,BigDecimal> tmpArchivesData = new HashMap<>(16);
		if (archives == null) {
			return tmpArchivesData;
		}
		for (DynamicObject archive : archives) {
			String archiveType = archive.getString("archivetype");
			if ("temp".equals(archiveType)) {
				Long relatedId =  archive.getLong("relatedid");
				BigDecimal quota =  archive.getBigDecimal("quota");
				if(tmpArchivesData.get(relatedId) !=null) {
					tmpArchivesData.put(relatedId, tmpArchivesData.get(relatedId).add(quota));
				}else {
					tmpArchivesData.put(relatedId, quota);
				}
			}
		}
		return tmpArchivesData;
	}
}
