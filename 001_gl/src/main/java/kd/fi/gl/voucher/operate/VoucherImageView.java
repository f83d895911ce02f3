/*
 * Collects image viewing URLs for one voucher. It finds the voucher's source bills in the tracker
 * table and walks each source bill's upstream link tree. It then gathers image numbers stored for
 * the source bill and all its upstream bills, and turns each number into a URL for the current
 * user. URLs from every tracker row are appended into one array in row order.
 */
package kd.fi.gl.voucher.operate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;

public class VoucherImageView {
    
    /**
     * 凭证联查影像
     * @param view 凭证列表/凭证页面VIEW
     * @param voucherId 传入参数凭证ID的形式
     * @return 影像地址
     */
    public String[] showImage(IFormView view, Object voucherId) {
        //1.根据voucherid找到对应的源单信息
        QFilter voucherIdf = new QFilter("voucherid","=",voucherId);
        // Each tracker row names one source bill by its bill type and id; a voucher with several
        // rows is handled once per row.
        DynamicObjectCollection dyos = QueryServiceHelper.query("ai_daptracker",
                "billtype,sourcebillid",
                new QFilter[]{voucherIdf});
        // The images of every source bill are gathered; with no tracker rows the result is null.
        String[] urls = null;
        for (DynamicObject dyo : dyos) {
            //2.找到源单的id
            Long[] ids = new Long[]{dyo.getLong("sourcebillid")};
            //3.通过源单的id和单据标识找到上游单据节点
            List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(dyo.getString("billtype"), "", ids);
            // Flattens the upstream tree so that bills at every depth are included, not only
            // direct parents.
            List<BFRowLinkUpNode> childNodes = getChildNodes(bfRowLinkUpNodes);
            //4.收集源单及其上游单据的id
            Set<Object> sourceId = new HashSet<Object>(childNodes.size() + 1);
            sourceId.add(dyo.getLong("sourcebillid"));
            for (BFRowLinkUpNode node : childNodes) {
                sourceId.add(node.getRowId().getBillId());
            }
            //5.找到影像管理包中存储的图片
            QFilter qFilter = new QFilter("billid","in",sourceId);
            DynamicObjectCollection dyn = QueryServiceHelper.query("task_billimagemap",
                    "imagenumber",
                    new QFilter[]{qFilter});
            // Grows the array by this row's image count and writes after the existing URLs. For
            // example, 2 images from the first row fill slots 0 and 1; then 3 from the next row
            // make the length 5 and fill slots 2 to 4.
            int at = urls == null ? 0 : urls.length;
            urls = urls == null ? new String[dyn.size()] : java.util.Arrays.copyOf(urls, at + dyn.size());
            String url = "";
            for (int i=0;i<dyn.size();i++){
                url = ImageServiceHelper.viewPhoto(dyn.get(i).getString("imagenumber"),
                        RequestContext.get().getUserId(),RequestContext.get().getUserName());
                urls[at + i] = url;
            }
        }
        return urls;
    }

    /**
     * Walks the link tree depth first, adding each node before its upstream nodes; a node with
     * null or empty sources ends that branch.
     */
    private List<BFRowLinkUpNode> getChildNodes(List<BFRowLinkUpNode> bfRowLinkUpNodes) {
        List<BFRowLinkUpNode> childNodes = new ArrayList<BFRowLinkUpNode>();
        for (BFRowLinkUpNode node : bfRowLinkUpNodes) {
            if(node.findAllSourceNodes() == null || node.findAllSourceNodes().isEmpty()){
                childNodes.add(node);
            }else{
                childNodes.add(node);
                childNodes.addAll(getChildNodes(node.findAllSourceNodes()));
            }
        }
        return childNodes;
    }
}
