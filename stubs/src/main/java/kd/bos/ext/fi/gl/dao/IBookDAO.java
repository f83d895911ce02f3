// Stand-in for the host platform: IBookDAO, written from its callers.
package kd.bos.ext.fi.gl.dao;

import java.util.List;

import com.google.common.collect.Table;

import kd.bos.ext.fi.gl.vo.BookVO;

/** Reads an application's books: by org id and book type id (0 when the books have no type). */
public interface IBookDAO {
    Table<Long, Long, BookVO> query(String bizApp, List<Long> orgIds, List<Long> bookTypeIds);
}
