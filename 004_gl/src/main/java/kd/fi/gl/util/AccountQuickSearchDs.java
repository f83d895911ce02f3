/*
 * Loads each keyed balance DataSet into memory once, grouping copied rows by their "account"
 * column, then answers repeated filter queries by account set and currency without rereading the
 * sources. getAvailableHgIds and rebuildDatasetByFilter both select rows through collectFilterRows
 * and memoize results under a string from buildCacheKey, each in its own cache. The constructor
 * closes every DataSet it is given and clears the caller's map; close releases the DataSets built
 * on demand and held in the cache. The row metadata of the first DataSet is used to copy rows for
 * every key.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.orm.util.CollectionUtils;

/**
 * <p>账户快速搜索</p>
 */
public class AccountQuickSearchDs  implements AutoCloseable {
    /**
     * Source key to account id to the rows copied for that account; filled only by the constructor
     * and read-only afterwards.
     */
    private Map<String, Map<Long,List<Row>>> ds;
    private Map<String, Set<Long>> hgIdCache = new HashMap<>(16);
    /**
     * Empty Optional is cached too, so a filter that matched no rows is not recomputed on the next
     * call.
     */
    private Map<String, Optional<DataSet>> dataSetCache = new HashMap<>(16);
    private RowMeta dsRowMeta = null;

    public AccountQuickSearchDs(Map<String, DataSet> keyBalSetMap) {
        if (CollectionUtils.isEmpty(keyBalSetMap)){
            ds = Collections.EMPTY_MAP;
            return;
        }
        ds = new HashMap<>(keyBalSetMap.size());
        for (Map.Entry<String, DataSet> originEntry : keyBalSetMap.entrySet()) {
            // Try-with-resources closes each source DataSet once its rows are copied, so the
            // caller must not use these DataSets afterwards.
            try (DataSet allAccountDs = originEntry.getValue()) {
                if (Objects.isNull(dsRowMeta)){
                    dsRowMeta = allAccountDs.getRowMeta();
                }
                Map<Long,List<Row>> accountMap =  new HashMap<>(16);
                int cols = dsRowMeta.getFieldCount();
                while ((allAccountDs.hasNext())) {
                    Row row = allAccountDs.next();
                    Long account = row.getLong("account");
                    if (Objects.isNull(account)){
                        // Rows without an account are dropped and can never be returned by any
                        // query.
                        continue;
                    }
                    if (!accountMap.containsKey(account)){
                        accountMap.put(account,new ArrayList<>(16));
                    }
                    // Column values are copied into a PersistedArrayRow so stored rows no longer
                    // depend on the source DataSet closed at the end of this block.
                    Object[] values = new Object[cols];
                    for (int i = 0; i < cols; i++) {
                        values[i] = row.get(i);
                    }
                    accountMap.get(account).add(new PersistedArrayRow(dsRowMeta, values,false));
                }
                ds.put(originEntry.getKey(), accountMap);
            }
        }
        // The caller's map is emptied, since every DataSet it held is now closed.
        keyBalSetMap.clear();
    }

    /**
     * Throws for a key not loaded by the constructor; the returned set is the cached instance
     * shared across calls, and immutable when nothing matched.
     */
    public Set<Long> getAvailableHgIds(String key, Collection<Long> accountIds, long currencyId) {
        if (!ds.containsKey(key)){
            throw new IllegalArgumentException(String.format("parameter key=%s invalid.", key));
        }
        String cacheKey = buildCacheKey(key, accountIds, currencyId);
        if (!hgIdCache.containsKey(cacheKey)){
            List<Row> rebuildDsRows = collectFilterRows(key, accountIds, currencyId);
            Set<Long> filterAccs = new HashSet<>(16);
            if (CollectionUtils.isEmpty(rebuildDsRows)){
                filterAccs = Collections.EMPTY_SET;
            }else {
                // Collects the distinct "hg" values of the matching rows.
                filterAccs = rebuildDsRows.stream().map(x -> x.getLong("hg")).collect(Collectors.toSet());
            }
            hgIdCache.put(cacheKey,filterAccs);
        }
        return hgIdCache.get(cacheKey);
    }


    public Optional<DataSet> rebuildDatasetByFilter(String key, Collection<Long> accountIds, long currencyId) {
        if (!ds.containsKey(key)){
            throw new IllegalArgumentException(String.format("parameter key=%s invalid.", key));
        }

        String cacheKey = buildCacheKey(key,accountIds,currencyId);
        if (!dataSetCache.containsKey(cacheKey)){
            List<Row> rebuildDsRows = collectFilterRows(key,accountIds,currencyId);
            Optional<DataSet> cacheValue;
            if (CollectionUtils.isEmpty(rebuildDsRows)){
                cacheValue = Optional.empty();
            }else {
                Algo algo = Algo.create(AccountQuickSearchDs.class.getName() + ".rebuild");
                DataSetBuilder builder = algo.createDataSetBuilder(this.dsRowMeta);
                rebuildDsRows.stream().forEach(row -> builder.append(row)  );
                cacheValue = Optional.of(builder.build());
            }
            dataSetCache.put(cacheKey,cacheValue);
        }

        Optional<DataSet> cacheResult = dataSetCache.get(cacheKey);
        if (cacheResult.isPresent()){
            // A copy is returned so the caller can read and close it while the cached DataSet
            // stays usable for later calls with the same filter.
            return Optional.of(cacheResult.get().copy());
        }
        return Optional.empty();
    }

    /**
     * Dedupes and sorts ids so order and duplicates don't matter: key "a", ids [5,3,5], currency 0
     * gives "key_a,accs_3|5,currency_0"; an empty collection gives "accs_" with nothing after it.
     */
    private String buildCacheKey(String key, Collection<Long> accountIds, long currencyId){
        List<Long> sortedAccounts = new ArrayList<>(new HashSet(accountIds));
        Collections.sort(sortedAccounts);
        return String.format("key_%s,accs_%s,currency_%s",
                key,
                String.join("|",sortedAccounts.stream().map(x -> String.valueOf(x)).collect(Collectors.toList())),
                currencyId);
    }

    private List<Row> collectFilterRows(String key, Collection<Long> accountIds,
            long currencyId) {
        Map<Long, List<Row>> subAccountRows = ds.get(key);
        List<Row> rebuildDsRows = new ArrayList<>(100);
        // An empty account collection selects the rows of all accounts under the key.
        if (CollectionUtils.isEmpty(accountIds)) {
            subAccountRows.values().stream().forEach(x -> rebuildDsRows.addAll(x));
        } else {
            new HashSet<>(accountIds).stream().forEach(accId -> {
                if (!CollectionUtils.isEmpty(subAccountRows.get(accId))) {
                    rebuildDsRows.addAll(subAccountRows.get(accId));
                }
            });
        }
        // A currency id of zero or less applies no currency filter; otherwise only rows whose
        // "currency" equals it are kept.
        if (currencyId > 0) {
            rebuildDsRows.removeIf(x -> currencyId != x.getLong("currency"));
        }
        return rebuildDsRows;
    }

    @Override
    public void close() throws Exception {
        // Cached DataSets are closed before the map is cleared, since their copies handed out by
        // rebuildDatasetByFilter are closed by the callers.
        if (!hgIdCache.isEmpty()){
            hgIdCache.clear();
        }
        dataSetCache.entrySet().forEach(x -> {
            Optional<DataSet> pds = x.getValue();
            if (pds.isPresent()){
                pds.get().close();
            }
        });
        dataSetCache.clear();
    }
}
