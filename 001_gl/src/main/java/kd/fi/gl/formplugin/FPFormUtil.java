/*
 * Supports the period-end scheme forms and lists in three areas: generating vouchers for selected
 * schemes, finding and opening the vouchers linked to schemes, and copying, describing, importing
 * and exporting the accounting-dimension ("assgrp") setup entries. Every view is handled either as
 * a bill view, which supplies the one data entity in its model, or as a list view, whose selected
 * rows are loaded from the database. Generation runs directly through the "glcreatevoucher"
 * operation or inside a modal progress form. After a direct run, the option variable
 * "FinalProcessingVouchers" carries the generated voucher ids back as a Base64 serialized list.
 * Linked vouchers are found through gl_voucherrelation records; one voucher opens as a bill, and
 * several open in a filtered voucher list. The only shared state is two constant tables that are
 * filled once.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.enums.VoucherRelationTypeEnum;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.VoucherUtil;

/**
 * 期末业务(期末处理) - 公共form表单插件工具类
 *
 */
@SuppressWarnings("restriction")
public class FPFormUtil {
	/**
	 * Lists the only entity ids accepted by both generation paths; for any other entity they
	 * return without running the operation or opening a form.
	 */
	private static final List<String> FINALPROCESS_ENTITYS = new ArrayList<>(4);

	static {
		FINALPROCESS_ENTITYS.add("gl_autotrans");
		FINALPROCESS_ENTITYS.add("gl_adjustexchangerate");
		FINALPROCESS_ENTITYS.add("gl_transplprogram");
		FINALPROCESS_ENTITYS.add("gl_voucheramortacheme");
	}

	/**
	 * Lists the entry properties copied row by row when an accounting-dimension setup is
	 * duplicated; other fields on the new rows keep their defaults.
	 */
	private static final String[] FINAL_ASSGRP_ENTRY_PROPS = { "fieldname", "value", "txtval" };

	/**
	 * 期末处理列表以及表单界面查询凭证
	 * 
	 * @param view
	 */
	public static void queryVcouher(IFormView view) {
		// Passing null makes the voucher ids come from gl_voucherrelation, and FALSE leaves the
		// relation query without a period condition.
		queryVcouher(view, Boolean.FALSE, null);
	}

	/**
	 * 期末处理列表以及表单界面查询当前期间内的凭证
	 * 
	 * @param view
	 */
	protected static void queryCurPeriodVcouher(IFormView view) {
		// TRUE limits each scheme's relations to the current period of the account book found from
		// the scheme's org and book type.
		queryVcouher(view, Boolean.TRUE, null);
	}

	/**
	 * 期末处理列表以及表单界面生成凭证成功后查询凭证
	 * 
	 * @param view
	 * @param e    操作事件对象
	 */
	protected static void queryVcouherAfterDoGenVchOp(IFormView view, AfterDoOperationEventArgs e) {
		Object source = e.getSource();
		// Only a DefaultEntityOperate source carries an OperateOption, so any other source shows
		// nothing.
		if (source instanceof DefaultEntityOperate) {
			queryVcouherAfterDoGenVchOp(view, ((DefaultEntityOperate) source).getOption());
		}
	}

	/**
	 * 期末处理列表以及表单界面生成凭证成功后结果操作参数下查询凭证
	 * 
	 * @param view
	 * @param option 操作参数
	 */
	protected static void queryVcouherAfterDoGenVchOp(IFormView view, OperateOption option) {
		// If the variable is missing or blank, nothing opens, even after a successful operation.
		if (option.containsVariable("FinalProcessingVouchers")) {
			String voucherListBase64Str = option.getVariableValue("FinalProcessingVouchers");
			if (StringUtils.isNotBlank(voucherListBase64Str)) {
				// A list with one id opens that voucher directly; any other size is passed on, and
				// preShowVoucher then uses it instead of querying relations.
				List<Object> allVouchers = SerializationUtils.deSerializeFromBase64(voucherListBase64Str);
				queryVcouher(view, Boolean.FALSE, allVouchers);
			}
		}
	}

	/**
	 * 期末处理列表以及表单界面查询凭证
	 * 
	 * @param view         视图对象（支持列表、表单）
	 * @param isCurPeriod  是否查询当前期间内的凭证
	 * @param allVouchers  已经生成的凭证集合
	 */
	private static void queryVcouher(IFormView view, Boolean isCurPeriod, List<Object> allVouchers) {
		// One known voucher skips loading the schemes. An empty list falls through, and
		// preShowVoucher then throws the "no voucher" error.
		if (allVouchers != null && allVouchers.size() == 1) {
			// 生成了一张凭证，直接打开这张凭证详情界面
			showVoucherForm(allVouchers.get(0), view);
		} else {
			List<DynamicObject> dataEntities = new ArrayList<>();
			// A view that is neither a bill view nor a list view does nothing.
			if (view instanceof IBillView) {
				// 期末处理表单界面
				IBillView billView = (IBillView) view;
				String entityName = view.getEntityId();
				DynamicObject dataEntity = billView.getModel().getDataEntity();
				dataEntities.add(dataEntity);
				preShowVoucher(dataEntities, entityName, billView, isCurPeriod, allVouchers);
			} else if (view instanceof IListView) {
				// 期末处理列表界面
				IListView listView = (IListView) view;
				String entityName = ((IListView) view).getBillFormId();
				ListSelectedRowCollection selectedRows = listView.getSelectedRows();
				// A list only holds the selected primary keys, so the full scheme objects are
				// loaded to read their org and book type.
				DynamicObject[] load = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
						EntityMetadataCache.getDataEntityType(entityName));
				Collections.addAll(dataEntities, load);
				preShowVoucher(dataEntities, entityName, listView, isCurPeriod, allVouchers);
			}
		}

	}

	/**
	 * 显示凭证项，在查询之前进行参数的准备
	 *
	 * @param dataEntities          期末处理动态对象
	 * @param entityId              单据标识
	 * @param view                  期末处理的视图界面
	 * @param isCurPeriod           是否查询当前期间内的凭证
	 * @param vouchers              生成的凭证信息
	 */
	private static void preShowVoucher(List<DynamicObject> dataEntities, String entityId, IFormView view,
			Boolean isCurPeriod, List<Object> vouchers) {

		List<Object> allVouchers = vouchers;
		// An entity with no relation type returns silently and shows nothing.
		VoucherRelationTypeEnum type = VoucherRelationTypeEnum.getType(entityId);
		if (type == null) {
			return;
		}

		// With no scheme objects, for example a list with no selected rows, nothing is queried or
		// shown.
		if (dataEntities.size() > 0) {
			String bookTypeFieldKey = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(entityId);
			if (allVouchers == null) {
				QFilter typeFilter = new QFilter("type", QCP.equals, type.getValue());
				// Scheme primary keys are grouped by period id so that each distinct period needs
				// one relation query. Key 0 means no period condition: the current period was not
				// requested or no book was found. Example: schemes a and b in a book whose current
				// period is 101, and c with no book, give {101:[a,b], 0:[c]} and two queries.
				Map<Long, List<Object>> period2pks = new HashMap<>(dataEntities.size());
				for (DynamicObject dyn : dataEntities) {
					long orgId = dyn.getLong(GLField.id_("org"));
					long bookTypeId = dyn.getLong(GLField.id_(bookTypeFieldKey));
					long curPeriodId = 0;
					if (isCurPeriod) {
						AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
						curPeriodId = accountBookInfo == null ? 0 : accountBookInfo.getCurPeriodId();
					}

					period2pks.compute(curPeriodId, (k, v) -> {
						if (v == null) {
							v = new ArrayList<>();
						}
						v.add(dyn.getPkValue());
						return v;
					});

				}
				List<Long> voucherIds = new ArrayList<>(dataEntities.size());
				period2pks.forEach((k, v) -> {
					QFilter srcEntityFilter = new QFilter("srcentity", QCP.in, v);
					// Only a positive period id adds the period condition; group 0 matches
					// relations of any period.
					if (k > 0) {
						srcEntityFilter = srcEntityFilter.and(new QFilter("period", QCP.equals, k));
					}

					DynamicObjectCollection dynColl = QueryServiceHelper.query("gl_voucherrelation",
							"targentity", new QFilter[] { typeFilter, srcEntityFilter });
					voucherIds.addAll(
							dynColl.stream().map(x -> x.getLong("targentity")).collect(Collectors.toList()));
				});

				// Querying gl_voucher with the related ids keeps only ids that exist as voucher
				// records.
				allVouchers = QueryServiceHelper.queryPrimaryKeys("gl_voucher",
						new QFilter("id", QCP.in, voucherIds).toArray(), null, -1);
			}
			// 没有生成凭证
			if (allVouchers.isEmpty()){
				// This exception stops the call, so neither a voucher form nor a voucher list
				// opens.
				throw new GLException(GLErrorCode.common,
						ResManager.loadKDString("当前所选择的方案没有生成凭证。", "FPFormUtil_0", "fi-gl-formplugin"));
			}
			if (allVouchers.size() == 1) {
				// 单张凭证，打开凭证表单
				showVoucherForm(allVouchers.get(0), view);
			} else {
				// 多张凭证，打开凭证列表界面
				Map<String, Object> customParams = new HashMap<>(2);
				if(CollectionUtils.isEmpty(allVouchers)){
					return;
				}
                // Org and book-type ids are collected as strings from every scheme and given to
                // the voucher list as custom parameters next to the id filter.
                Set<String> orgIdSet =new HashSet<>(8);
                Set<String> bookTypeIdSet=new HashSet<>(8);
                for (DynamicObject dyn : dataEntities) {
                    orgIdSet.add(String.valueOf(dyn.getLong(GLField.id_("org"))));
                    bookTypeIdSet.add(String.valueOf(dyn.getLong(GLField.id_(bookTypeFieldKey))));
                }
                // The filter is serialized to a string so it can be carried as a custom parameter.
                customParams.put("filter", new QFilter("id", QCP.in, allVouchers).toSerializedString());
                customParams.put("isSetFilter", "true");
                customParams.put("source", "VoucherAmortScheme");
                customParams.put("org", orgIdSet);
                customParams.put("booktype", bookTypeIdSet);
                showVoucherList(customParams, view);

			}

		}
	}


	/**
	 * 显示单张的凭证表单
	 * 
	 * @param voucherId 凭证标识
	 * @param view      视图对象，期末处理或者凭证列表界面
	 */
	private static void showVoucherForm(Object voucherId, IFormView view) {
		// The id must be a Long because of the cast. The callback attaches this view's matching
		// plugin as close callback on the bill show parameter.
		VoucherUtil.hyperVoucher((Long)voucherId, view,(showParam -> setCloseBack((BillShowParameter)showParam, view)));
	}

	private static void showVoucherList(Map<String, Object> customParams, IFormView view) {
		// Opens the gl_voucher list in a new main tab targeted at "tabap", with the given custom
		// parameters.
		ListShowParameter list = new ListShowParameter();
		list.setBillFormId("gl_voucher");
		list.setFormId("bos_list");
		list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		list.getOpenStyle().setTargetKey("tabap");
		list.setCustomParams(customParams);
		setCloseBack(list, view);
		view.showForm(list);
	}


	/**
	 * 为动态表单设置关闭的回调函数
	 *
	 * @param view
	 */
	private static void setCloseBack(FormShowParameter parameter, IFormView view) {
		// Names the plugins that receive the "voucherback" close callback. Only plugins loaded on
		// the current view and named here get it. When several match, setCloseCallBack runs for
		// each, so the last match is the one that stays; when none match, no callback is set.
		List<String> plugins = Arrays.asList(
				"kd.fi.gl.formplugin.VoucherAmortSchemeListPlugin",//期末处理方案凭证查询跳转
				"kd.fi.gl.formplugin.VoucherAmortSchemeEdit",// 期末处理方案凭证查询跳转
				"kd.fi.gl.formplugin.AdjustExchangeRateList",//汇兑损益凭证查询跳转
				"kd.fi.gl.formplugin.AutoTransCreateVoucherList",//自动转账凭证查询跳转
				"kd.fi.gl.formplugin.TransPLProgramsList"		//结转损益方案凭证查询跳转
		);
		FormViewPluginProxy service = view.getService(FormViewPluginProxy.class);
		service.getPlugIns().stream().filter(plugin -> plugins.contains(plugin.getPluginName()))
				.forEach(plugin -> parameter.setCloseCallBack(new CloseCallBack(plugin, "voucherback")));
	}

	/**
	 * 修改单据，是否已经存在凭证的检查
	 * 
	 * @param view 视图对象，期末处理或者凭证列表界面
	 * @return true 存在，false 不存在
	 */
	public static Boolean checkExistVoucher(IFormView view) {
		// Returns true at the first scheme that has a relation of this entity's type in the
		// current period of its account book. Schemes whose book cannot be found are skipped. A
		// view of any other kind leaves the entity name null, and the result is false.
		String entityName = null;
		List<DynamicObject> dataEntities = new ArrayList<>();
		if (view instanceof IBillView) {
			// 期末处理表单界面
			IBillView billView = (IBillView) view;
			entityName = billView.getEntityId();
			DynamicObject dataEntity = billView.getModel().getDataEntity();
			dataEntities.add(dataEntity);
		} else if (view instanceof IListView) {
			// 期末处理列表界面
			IListView listView = (IListView) view;
			entityName = listView.getBillFormId();
			ListSelectedRowCollection selectedRows = listView.getSelectedRows();
			DynamicObject[] load = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
					EntityMetadataCache.getDataEntityType(entityName));
			Collections.addAll(dataEntities, load);
		}
		// 单据标识存在
		if (StringUtils.isNotBlank(entityName)) {
			String bookTypeFieldKey = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(entityName);
			VoucherRelationTypeEnum type = VoucherRelationTypeEnum.getType(entityName);
			// An entity with no book-type field key or no relation type cannot have linked
			// vouchers, so the result is false.
			if (bookTypeFieldKey == null || type == null) {
				return false;
			}
			String relationType = type.getValue();
			// 遍历单据
			for (DynamicObject dyn : dataEntities) {
				long orgId = dyn.getLong(GLField.id_("org"));
				long bookTypeId = dyn.getLong(GLField.id_(bookTypeFieldKey));

				AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
				if (accountBookInfo != null) {
					long curPeriodId = accountBookInfo.getCurPeriodId();
					Object pkValue = dyn.getPkValue();
					QFilter srcEntityFilter = new QFilter("srcentity", QCP.equals, pkValue);
					QFilter typeFilter = new QFilter("type", QCP.equals, relationType);
					QFilter periodFilter = new QFilter("period", QCP.equals, curPeriodId);
					if (QueryServiceHelper.exists("gl_voucherrelation", new QFilter[] { srcEntityFilter,
							typeFilter, periodFilter })) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 根据期末处理方案id集合获取方案的生成时间区间
	 * 
	 * @param entityName    期末处理方案实体编码
	 * @param schemePkValues 期末处理方案id集合
	 * @return 期末处理生成区间
	 */
	protected static Set<Long> getGeneratePeriodByFinalProcessScheme(String entityName, Object[] schemePkValues) {
		// The voucher amortization scheme also has to respect its start period, so it is handled
		// by a separate method.
		if ("gl_voucheramortacheme".equals(entityName)) {
			// 期末处理对于生成时间进行另外的处理
			return getGeneratePeriodByVoucherAmortScheme(schemePkValues);
		} else {
			// No scheme ids yields an empty set, and no load happens.
			if (schemePkValues.length < 1) {
				return Collections.emptySet();
			}
			String booksTypeFieldKey = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(entityName);
			if (StringUtils.isBlank(booksTypeFieldKey)) {
				return Collections.emptySet();
			}
			// Only org and book type are loaded, because these two fields are enough to find the
			// account book.
			QFBuilder qfBuilder = new QFBuilder("id", QCP.in, schemePkValues);
			Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache(entityName,
					"org," + booksTypeFieldKey, qfBuilder.toArray());
			if (schemes.isEmpty()) {
				return Collections.emptySet();
			}
			Set<Long> result = new HashSet<>(schemes.size());
			// Each scheme whose book exists and has at least one open period adds all of those
			// open periods plus the book's current period. The set removes duplicates across
			// schemes sharing a book. Example: open periods [5,6] and current period 7 give
			// {5,6,7}.
			schemes.values().forEach(x -> {
				long orgId = x.getLong(GLField.id_("org"));
				long bookTypeId = x.getLong(GLField.id_(booksTypeFieldKey));
				AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
				if (bookInfo != null) {
					List<Long> openPeriods = GLUtil.getOpenPeriod(orgId, bookTypeId);
					if (!openPeriods.isEmpty()) {
						result.addAll(openPeriods);
						result.add(bookInfo.getCurPeriodId());
					}
				}
			});

			return result;
		}
	}

	/**
	 * 查询期末处理方案的起始期间，对方案的生成区间进行定义
	 * <p>
	 * 只取不早于方案起始期间的已打开期间
	 * </p>
	 * 
	 * @param schemePkValues 期末处理方案id集合
	 * @return 生成区间
	 */
	private static Set<Long> getGeneratePeriodByVoucherAmortScheme(Object[] schemePkValues) {
		// No scheme ids yields an empty set, and no load happens.
		if (schemePkValues.length < 1) {
			return Collections.emptySet();
		}
		String booksTypeFieldKey = FinalProcessCommonFieldKey
				.getBooksTypeFieldKeyByEntityName("gl_voucheramortacheme");
		if (StringUtils.isBlank(booksTypeFieldKey)) {
			return Collections.emptySet();
		}
		QFBuilder qfBuilder = new QFBuilder("id", QCP.in, schemePkValues);
		// The start period is loaded along with org and book type so that open periods can be cut
		// off below it.
		Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache(
				"gl_voucheramortacheme", "org," + booksTypeFieldKey + ","
						+ "startperiod",
				qfBuilder.toArray());
		if (schemes.isEmpty()) {
			return Collections.emptySet();
		}
		Set<Long> result = new HashSet<>(schemes.size());
		schemes.values().forEach(x -> {
			long orgId = x.getLong(GLField.id_("org"));
			long bookTypeId = x.getLong(GLField.id_(booksTypeFieldKey));
			AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
			if (bookInfo != null) {
				List<Long> openPeriods = GLUtil.getOpenPeriod(orgId, bookTypeId);
				long startPeriodId = x.getLong(GLField.id_("startperiod"));
				// Keeps open periods whose id is not numerically smaller than the start period id.
				// Example: open [3,5,8] with start 5 keeps {5,8}, then the current period is
				// added. If nothing passes, the scheme adds nothing, not even its current period.
				Set<Long> openPeriodSet = openPeriods.stream()
						.filter(v -> v.compareTo(startPeriodId) >= 0) //方案的起始期间到当前会计期间内
						.collect(Collectors.toSet());
				if (!openPeriodSet.isEmpty()) {
					result.addAll(openPeriodSet);
					result.add(bookInfo.getCurPeriodId());
				}
			}
		});

		return result;
	}

	/**
	 * 显示已经开过账的所有期间列表的表单
	 *
	 */
	protected static void showOpenedPeriodListOnFinalProcessView(IFormView view, Set<Long> openedPeriods,
			CloseCallBack closeCallBack) {
		// A null view or an empty period set shows no form. Otherwise a bd_period list filtered to
		// the given ids opens with the caller's close callback.
		if (null == view) {
			return;
		}
		if (openedPeriods.isEmpty()) {
			return;
		}
		ListShowParameter periodList = ShowFormHelper.createShowListForm("bd_period", Boolean.FALSE);
		periodList.getListFilterParameter().setFilter(new QFilter("id", QCP.in, openedPeriods));
		periodList.setCloseCallBack(closeCallBack);
		periodList.setCaption(
				ResManager.loadKDString("存在历史打开期间，请选择", "FPFormUtil_1", "fi-gl-formplugin"));

		view.showForm(periodList);
	}

	/**
	 * 带期间操作参数下，生成凭证，主要是指将生成凭证操作参数进行保存
	 *
	 * @param view             操作界面
	 * @param entityName       期末处理方案单据标识
	 * @param schemePkValues    期末处理方案id集合
	 * @param openedPeriod     打开的期间
	 */
	protected static void doGenerateVoucherWithSpecifiedPeriod(IFormView view, String entityName,
			Object[] schemePkValues, Long openedPeriod) {
		OperateOption option = OperateOption.create();
		// The period is stored as text; a null Long is stored as "null".
		option.setVariableValue("openedperiod", String.valueOf(openedPeriod));
		doGenerateVoucherWithOption(view, entityName, schemePkValues, option);
	}

	/**
	 * @see FPFormUtil#doGenerateVoucherWithMergeVoucher(IFormView, String, Object[])
	 * @see FPFormUtil#doGenerateVoucherWithOption(IFormView, String, Object[], OperateOption)
	 * @param fpFormPlugin     操作界面插件
	 * @param schemePkValues    期末处理方案id集合
	 * @param openedPeriod     打开的期间
	 */
	protected static void doGenerateVoucherWithSpecifiedPeriodAsync(AbstractFormPlugin fpFormPlugin,
																	 Object[] schemePkValues, Long openedPeriod) {
		OperateOption option = OperateOption.create();
		// The period is stored as text in the option variables that go to the progress form.
		option.setVariableValue("openedperiod", String.valueOf(openedPeriod));
		doGenerateVoucherWithOptionAsync(fpFormPlugin, schemePkValues, option);
	}

	/**
	 * 合并输出一张凭证，主要是指将合并输出一张凭证操作参数进行保存
	 *
	 * <pre>
	 *     多笔操作实体的分录可能合并到一笔凭证
	 * </pre>
	 *
	 * @param view             操作界面
	 * @param entityName       期末处理方案单据标识
	 * @param schemePkValues    期末处理方案id集合
	 */
	protected static void doGenerateVoucherWithMergeVoucher(IFormView view, String entityName, Object[] schemePkValues) {
		OperateOption option = OperateOption.create();
		// Sets the merge flag that lets entries from several schemes be merged into one voucher;
		// doGenerateVoucherWithOption also reads it to choose the failure title.
		option.setVariableValue("MergeVoucherEntries", Boolean.TRUE.toString());
		doGenerateVoucherWithOption(view, entityName, schemePkValues, option);
	}

	/**
	 * 合并输出一张凭证，主要是指将合并输出一张凭证操作参数进行保存
	 * @see FPFormUtil#doGenerateVoucherWithMergeVoucher(IFormView, String, Object[])
	 * @see FPFormUtil#doGenerateVoucherWithOption(IFormView, String, Object[], OperateOption)
	 *
	 * @param fpFormPlugin     操作界面插件
	 * @param schemePkValues    期末处理方案id集合
	 */
	protected static void doGenerateVoucherWithMergeVoucherAsync(AbstractFormPlugin fpFormPlugin, Object[] schemePkValues) {
		OperateOption option = OperateOption.create();
		// Sets the same merge flag, here carried to the progress form inside the option variables.
		option.setVariableValue("MergeVoucherEntries", Boolean.TRUE.toString());
		doGenerateVoucherWithOptionAsync(fpFormPlugin, schemePkValues, option);
	}

	/**
	 * 异步后台执行生成凭证操作
	 * @see FPFormUtil#doGenerateVoucherWithMergeVoucher(IFormView, String, Object[])
	 * @see FPFormUtil#doGenerateVoucherWithSpecifiedPeriod(IFormView, String, Object[], Long)
	 * @param fpFormPlugin     操作界面插件
	 * @param schemePkValues    期末处理方案id集合
	 * @param option           操作参数
	 */
	private static void doGenerateVoucherWithOptionAsync(AbstractFormPlugin fpFormPlugin, Object[] schemePkValues, OperateOption option) {
		// The plugin's view is read on each call; without a view nothing happens.
		IFormView v = fpFormPlugin.getView();
		if (null == v) {
			return;
		}
		String entityName = v.getEntityId();
		// A list view uses its bill form id, and a bill view uses its entity id; other views keep
		// getEntityId.
		if (v instanceof IListView) {
			// 期末处理列表界面
			IListView view = (IListView) v;
			entityName = view.getBillFormId();
		} else if (v instanceof IBillView) {
			// 期末处理表单界面
			IBillView view = (IBillView) v;
			entityName = view.getEntityId();
		}
		if (!FINALPROCESS_ENTITYS.contains(entityName)) {
			return;
		}
		// Only the variables map is handed to the progress form, not the OperateOption object.
		Map<String, String> fpOptionVars = option.getVariables();
		if (StringUtils.isNotBlank(schemePkValues)) {
			// Generation does not run here. The modal gl_createvoucherprogress form receives the
			// selected ids, the entity and the option variables, and closing it calls the plugin
			// back with "createvoucher".
			FormShowParameter parame = new FormShowParameter();
			parame.setFormId("gl_createvoucherprogress");
			parame.getOpenStyle().setShowType(ShowType.Modal);
			parame.setCustomParam("selectIds", schemePkValues);
			parame.setCustomParam("fp_entity", entityName);
			parame.setCustomParam("fp_option", fpOptionVars);
			parame.setCloseCallBack(new CloseCallBack(fpFormPlugin, "createvoucher"));
			fpFormPlugin.getView().showForm(parame);
		}
	}

	/**
	 * Runs generation synchronously. The same option object goes into the operation and into the
	 * voucher query afterwards, so variables the operation sets are read back.
	 */
	private static void doGenerateVoucherWithOption(IFormView view, String entityName, Object[] schemePkValues,
			OperateOption option) {
		if (null == view) {
			return;
		}
		if (!FINALPROCESS_ENTITYS.contains(entityName)) {
			return;
		}

		// On success the generated vouchers open. On failure the operation result is shown under a
		// title that depends on the merge flag.
		OperationResult glcreatevoucher = OperationServiceHelper.executeOperate("glcreatevoucher", entityName,
				schemePkValues, option);

		if (glcreatevoucher.isSuccess()) {
			// 操作成功，显示对应的凭证
			queryVcouherAfterDoGenVchOp(view, option);
		} else {
			// 操作失败，显示单据操作结果
			String isMerge = option.getVariableValue("MergeVoucherEntries", "fasle");
			String opName = ResManager.loadKDString("生成凭证", "FPFormUtil_4", "fi-gl-formplugin");
			// Only a flag value equal to "true", ignoring case, selects the merge title.
			if("true".equalsIgnoreCase(isMerge)){
				opName = ResManager.loadKDString("合并生成凭证","FPFormUtil_5", "fi-gl-formplugin");
			}
			view.showOperationResult(glcreatevoucher,opName);
		}
	}

	protected static void showFinalProcessAssgrpEdit(IFormView view, CloseCallBack closeCallBack, Map<String, Object> customParams) {
		// Opens the gl_finalprocess_assgrp form as a modal, with the caller's parameters and close
		// callback.
		FormShowParameter form = new FormShowParameter();
		form.setFormId("gl_finalprocess_assgrp");
		form.getOpenStyle().setShowType(ShowType.Modal);
		form.setCustomParams(customParams);
		form.setCloseCallBack(closeCallBack);
		view.showForm(form);
	}

	protected static String copyFinalProcessAssgrpDynToJson(String oldRowId, Long oldOrgId, String newRowId, Long newOrgId) {
		// Returns null when no source record exists for the old row id and org; otherwise returns
		// the new object as JSON.
		DynamicObject newExpDyn = copyFinalProcessAssgrpDyn(oldRowId, oldOrgId, newRowId, newOrgId);
		if (newExpDyn != null) {
			return toDynamicObjectJson(newExpDyn);
		}
		return null;
	}

	protected static DynamicObject copyFinalProcessAssgrpDyn(String oldRowId, Long oldOrgId, String newRowId,
			Long newOrgId) {
		// The new object is created in memory for the new org and row id and is not saved here.
		// The result is null when the source record is not found.
		DynamicObject oldExpDyn = queryFinalProcessAssgrpDyn(oldRowId, oldOrgId);
		DynamicObject newExpDyn = BusinessDataServiceHelper.newDynamicObject("gl_finalprocess_assgrp");
		newExpDyn.set(GLField.id_("org"), newOrgId);
		newExpDyn.set("assgrprow", newRowId);
		return copyFinalProcessAssgrpDyn(oldExpDyn, newExpDyn);
	}

	/**
	 * @param oldExpDyn 被复制的动态对象
	 * @param newExpDyn 新的动态对象
	 */
	protected static DynamicObject copyFinalProcessAssgrpDyn(DynamicObject oldExpDyn, DynamicObject newExpDyn) {
		// If either object is null, nothing is copied and null is returned.
		if (oldExpDyn != null && newExpDyn != null) {
			copyFinalProcessAssgrpDyn(oldExpDyn.getDynamicObjectCollection("entryentity"),
					newExpDyn.getDynamicObjectCollection("entryentity"));
			return newExpDyn;
		}
		return null;
	}

	/**
	 * @param oldExpEntries 被复制的分录视图
	 * @param newExpEntries 新的分录视图
	 */
	protected static DynamicObjectCollection copyFinalProcessAssgrpDyn(DynamicObjectCollection oldExpEntries,
			DynamicObjectCollection newExpEntries) {
		// The target is cleared first, so it ends up holding exactly one row per source row; any
		// rows it had before are replaced.
		newExpEntries.clear();
		for (DynamicObject oldExpEntryRow : oldExpEntries) {
			DynamicObject newExpRow = newExpEntries.addNew();
			for (String prop : FINAL_ASSGRP_ENTRY_PROPS) {
				newExpRow.set(prop, oldExpEntryRow.get(prop));
			}
		}
		return newExpEntries;
	}

	protected static DynamicObject queryFinalProcessAssgrpDyn(String rowId, Long orgId) {
		QFilter[] filters = new QFilter[] { new QFilter("org", QCP.equals, orgId),
                new QFilter("assgrprow", QCP.equals, rowId) };
		// Finds the setup record by org and row id through the cache-backed load.
		return BusinessDataServiceHelper.loadSingleFromCache("gl_finalprocess_assgrp", filters);
	}

	/**
	 * Builds "name：values；" for each setup row, capped at 500 characters. The length is checked
	 * before a row is appended, so one row can overshoot; the final substring then cuts to 500.
	 * Example: 498 characters plus a 30-character row gives 528, the loop stops, and 500 are kept.
	 * A trailing "；" is removed.
	 */
	protected static String getDesc(DynamicObjectCollection entries){
		StringBuilder sb = new StringBuilder();
		for (DynamicObject row : entries) {
			if (sb.length() > 500){
				break;
			}
			String name = row.getString("fieldname.name");
			sb.append(name);
			sb.append("：");
			String value = "";
			// Value type "3" is manual text; "1" and "2" are resolved by id from base data or
			// assistant data.
			String type = row.getString("fieldname.valuetype");
			String dispPropTemp = "";
			String disprops = row.getString("fieldname.disprops");
			if (kd.bos.util.StringUtils.isNotEmpty(disprops)) {
				JSONObject jsonObject = JSONObject.parseObject(disprops);
				// The "disp.dispprop" setting chooses the display: "1" shows the number, "3" shows
				// "number-name", and anything else shows the name.
				dispPropTemp = jsonObject.getJSONObject("disp").getString("dispprop");
			}
			final String dispProp = dispPropTemp;
			if ("3".equals(type)) {
				String txtval = row.getString("txtval");
				if (txtval != null) {
					// A ";" inside manual text becomes a full-width comma so it cannot be confused
					// with the "；" that separates rows.
					txtval = txtval.replaceAll(";", "，");
					value = txtval;
				}
			} else {
				String entityId = null;
				String nameProp = "name";
				String numProp = "number";
				if ("1".equals(type)) {
					// For base data, the name and number property keys come from the source
					// entity's metadata, not the defaults.
					entityId = row.getString("fieldname.valuesource.id");
					BasedataEntityType entityType = (BasedataEntityType)MetadataServiceHelper.getDataEntityType(entityId);
					nameProp = entityType.getNameProperty();
					numProp = entityType.getNumberProperty();
				} else if ("2".equals(type)) {
					// Assistant data uses the default name and number properties.
					entityId = "bos_assistantdata_detail";
				}
				if (StringUtils.isNotBlank(entityId)) {
					// The ids come from the multi-value "value" rows; with no ids the value stays
					// empty.
					List<Long> ids = row.getDynamicObjectCollection("value").stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
					if (!ids.isEmpty()) {
						Map<Object, DynamicObject> valsFormDb = BusinessDataServiceHelper.loadFromCache(entityId,
								numProp + ',' + nameProp, new QFilter("id", QCP.in, ids).toArray());
						String finalNumProp = numProp;
						String finalNameProp = nameProp;
						List<String> vals = valsFormDb.values().stream().map(x -> {
                            if ("1".equals(dispProp)) {
                                return x.getString(finalNumProp);
                            }
                            if ("3".equals(dispProp)) {
                                return x.getString(finalNumProp) + "-" + x.getString(finalNameProp);
                            }
                            return x.getString(finalNameProp);
                        }).collect(Collectors.toList());
						if (!vals.isEmpty()) {
							value = String.join("，", vals);
						}
					}
				}
			}
			sb.append(value);
			sb.append("；");
		}
		// Applies the 500-character cap.
		String substring = sb.substring(0, Math.min(sb.length(), 500));
		if (substring.endsWith("；")){
			substring = substring.substring(0, substring.length() - 1);
        }
		return substring;
	}
	/**
	 * 获取“核算项目设置”页签的展示字符串
	 *
	 * @param entries
	 */
	protected static String getNumberShowStrOnAssistSetupEntry(DynamicObjectCollection entries) {
		// Produces the export text for each row as "typeNumber:values;" followed by a newline;
		// createAssistSetupAfterImport parses the same text back.
		StringBuilder sb = new StringBuilder();
		for (DynamicObject row : entries) {
			String assistTypeNumber = row.getString("fieldname.number");
			sb.append(assistTypeNumber).append(":");
			String value = "";
			String type = row.getString("fieldname.valuetype");
			if ("3".equals(type)) {
				String txtval = row.getString("txtval");
				if (txtval != null) {
					// A ";" inside manual text becomes "," because ";" separates rows in this
					// format.
					txtval = txtval.replaceAll(";", ",");
					value = txtval;
				}
			} else {
				String entityId = null;
				if ("1".equals(type)) {
					entityId = row.getString("fieldname.valuesource.id");
				} else if ("2".equals(type)) {
					entityId = "bos_assistantdata_detail";
				}
				if (StringUtils.isNotBlank(entityId)) {
					List<Long> ids = row.getDynamicObjectCollection("value").stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
					if (!ids.isEmpty()) {
						Map<Object, DynamicObject> valsFormDb = BusinessDataServiceHelper.loadFromCache(entityId,
								"name, number", new QFilter("id", QCP.in, ids).toArray());
						// Values are written as numbers joined by ","; ids with no loaded record
						// are left out.
						value = valsFormDb.values().stream().map(assistValue -> assistValue.getString("number")).collect(Collectors.joining(","));
					}
				}
			}
			//以":"为字段名和字段值的分隔符，多个字段值之间使用","分隔，多个字段之间使用";"分隔。示例：[部门:15,2,7;个人:W_0001;物料:商品;单据类型:DFSMNJQXX]
			sb.append(value).append(";").append("\n");
		}
		return sb.toString();
	}

	protected static void createAssistSetupAfterImport(DynamicObject acctSetEntry) {
		// The import text is split on ";" into one segment per dimension, the entries are rebuilt
		// from scratch, and the description is computed again.
		String multiSetup = acctSetEntry.getString("assgrpsetup").trim();
		String[] singleSetupGroup = multiSetup.split(";");
		// 存储核算项目设置分录的分录集合
		DynamicObjectCollection assistSetupEntries = acctSetEntry.getDynamicObjectCollection("assgrpentry");
		assistSetupEntries.clear();
		Arrays.stream(singleSetupGroup).forEach(singleSetup -> createRowByAssistSetupString(singleSetup, assistSetupEntries));

		// 设置“核算项目设置描述”列
		acctSetEntry.set("assgrpdesc", getDesc(assistSetupEntries));
	}

	protected static void createRowByAssistSetupString(String singleSetup, DynamicObjectCollection assistSetupEntries) {
		// The newline removed here is the one that export puts after each ";", which stays at the
		// start of the next segment after splitting. Blank segments, such as the one after a final
		// ";", are skipped.
		singleSetup = singleSetup.trim().replace("\n", "");
		// 指定格式为：核算维度名称:单个值,单个值,单个值
		if (StringUtils.isEmpty(singleSetup)) {
			return;
		}
		// "部门:15,2,7" splits into two parts, and "部门" into one part with no values. Because split
		// drops trailing empty strings, "部门:" also gives one part. More than one ":" is a format
		// error.
		String[] setupArr = singleSetup.split(":");
		// 核算维度名称:单个值,单个值,单个值
		if (setupArr.length != 1 && setupArr.length != 2) {
			throw new GLException(new ErrorCode("fi-gl-endingprocess-import", String
					.format(ResManager.loadKDString("该行核算维度设置\"%s\"的格式错误", "FPFormUtil_2", "fi-gl-formplugin"), singleSetup)));
		}
		String assistType = setupArr[0];
		// 此时v为多个核算项目值，拆分后的值；多个字段值之间使用"," 分隔。
		String[] assistValueArr = setupArr.length == 1 ? new String[0] : setupArr[1].replace(";","").trim().split(",");

		// An unknown dimension type number stops the import with an exception.
		DynamicObject assistTypeDyo = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype",
				new QFilter("number", QCP.equals, assistType).toArray());
		if (assistTypeDyo == null) {
			throw new GLException(new ErrorCode("fi-gl-endingprocess-import", String.format(ResManager
					.loadKDString("不存在编码为%s的核算维度映射类型", "FPFormUtil_3", "fi-gl-formplugin"), assistType)));
		}
		String assistValueType = assistTypeDyo.getString("valuetype");
		Collection<DynamicObject> assistBaseDataValues = null;
		Object assistHomeMadeValue = null;
		QFBuilder builder = new QFBuilder();
		//核算项目类型值为手工输入，直接将原有":"后字符串赋予assistHomeMadeValue即可
		if ("3".equals(assistValueType)) {
			// Manual values are joined with ";" again and stored as text in txtval.
			assistHomeMadeValue = String.join(";", assistValueArr);
		} else if ("1".equals(assistValueType) || "2".equals(assistValueType)) {
			// valueType:1 基础资料 2.核算项目 3.手工录入
			String assistValueSourceEntity = "1".equals(assistValueType) ? assistTypeDyo.getString("valuesource.number") : "bos_assistantdata_detail";
			builder.add("number", QCP.in, assistValueArr);
			if ("2".equals(assistValueType)) {
				builder.add("group", QCP.equals, assistTypeDyo.getLong("assistanttype.id"));
			}
			// Numbers that match no record add no value, and no error is raised.
			assistBaseDataValues = BusinessDataServiceHelper.loadFromCache(assistValueSourceEntity, "", builder.toArray()).values();
		}
		// 组装结构
		DynamicObject newAssistValueSetupRow = assistSetupEntries.addNew();
		// When nothing was loaded, the multi-value field stays empty.
		FPFormUtil.addMultiPropValues(newAssistValueSetupRow, assistBaseDataValues, "value");
		newAssistValueSetupRow.set("fieldname", assistTypeDyo);
		newAssistValueSetupRow.set("txtval", assistHomeMadeValue);
	}

	/**
	 * 向含有多值的字段设置值
	 *
	 * @param multiPropParent 多值字段所在的动态对象
	 * @param dyoValues       待设置到多值字段的值
	 * @param multiPropKey    多值字段的键
	 */
	protected static void addMultiPropValues(DynamicObject multiPropParent, Collection<DynamicObject> dyoValues, String multiPropKey){
		// A null or empty collection changes nothing.
		if (CollectionUtils.isEmpty(dyoValues)){
			return;
		}
		DynamicObjectCollection propDyoCol = multiPropParent.getDynamicObjectCollection(multiPropKey);
		// Each value becomes a new multi-value row that holds both the primary key and the object.
		dyoValues.forEach(dyoToSet -> {
			DynamicObject addedValue = propDyoCol.addNew();
			addedValue.set("fbasedataid_id", dyoToSet.getPkValue());
			addedValue.set("fbasedataid", dyoToSet);
		});
	}

	protected static String toDynamicObjectJson(DynamicObject obj) {
		// Serializes with full locale values and complex properties, including properties that are
		// not stored in the database.
		DynamicObjectType type = obj.getDynamicObjectType();
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		jser.setIsLocaleValueFull(true);
		jser.setSerializeComplexProperty(true);
		binder.setOnlyDbProperty(false);
		return jser.serializeToString(obj, null);
	}

	/**
	 * 解析核算维度设置分录为指定格式
	 *
	 * @param e 抽取事件对象
	 */
	protected static void parseAssistSetupBeforeExport(AfterQueryOfExportEvent e) {
		// Writes the numbered setup text into "assgrpsetup" on each exported account entry so that
		// it appears in the import column. createAssistSetupAfterImport reads that text back.
		String parentEntryKey = "accountentry";
		String subAssistEntryKey = "assgrpentry";
		for (DynamicObject queryValue : e.getQueryValues()) {
			//期末处理方案的父和核算维度设置的名称不相同，故进行两次遍历
			queryValue.getDynamicObjectCollection(parentEntryKey).forEach(parentAcctEntry -> {
				// 一个assistValueSetup代表着核算维度设置分录的一行数据
				DynamicObjectCollection assistValueSetupEntries = parentAcctEntry
						.getDynamicObjectCollection(subAssistEntryKey);
				//核算维度设置现值，方面导出后自动显示在引入列中
				String setupShowStr = FPFormUtil.getNumberShowStrOnAssistSetupEntry(assistValueSetupEntries);
				parentAcctEntry.set("assgrpsetup", setupShowStr);
			});
		}
	}
}
