/*
 * Computes row and page bounds for paging through totalCount rows, rowsPerPage at a time, with
 * zero-based pages. setCurrentPage clamps the requested page and recomputes the inclusive first
 * and last row.
 */
package bririvio.util;

public class Page {
	int _firstRow = 0;
	int _lastRow = 0;
	int _firstPage = 0;
	int _lastPage = 0;
	int _rowsPerPage = 0;
	int _totalCount = 0;
	int _currentPage = 0;
	int _rowNum = 0;

	public Page(int total_count, int rows_per_page) {
		_rowsPerPage = rows_per_page;
		_totalCount = total_count;
		//set last page
		if (_rowsPerPage > 0) {
			// Zero-based last page index: 25 rows at 10 per page gives ceil(2.5)-1 = 2. Zero rows
			// gives -1, and a rowsPerPage of 0 or less leaves it at 0.
			_lastPage = (int)Math.ceil((float)_totalCount/_rowsPerPage) -1;
		}
		
		setCurrentPage(0);
	}
	
	public int firstRow() { return _firstRow; }
	public int lastRow() { return _lastRow; }
	public int rowsPerPage() { return _rowsPerPage; }
	public int totalCount() { return _totalCount; }
	
	public int currentPage() { return _currentPage; }
	public boolean hasPreviousPage() { 
		if (_firstPage < _currentPage) return true;
		return false;
	}
	public int previousPage() { return _currentPage - 1; }
	public int nextPage() { return _currentPage + 1; }
	public boolean hasNextPage() { 
		if (_currentPage < _lastPage) return true;
		return false;
	}
	
	public void setCurrentPage(int page_num) {
		try {
			if (page_num >= 0 && page_num <= _lastPage) {
				_currentPage = page_num;
			} else {
				// Out-of-range requests, including every page when lastPage is -1, fall back to
				// page 0.
				_currentPage = _firstPage;
			}
		} catch (Exception e) {
			_currentPage = _firstPage;
		}

		_firstRow = _currentPage * _rowsPerPage;
		// Clipped on the last page: page 2 of 25 rows at 10 per page spans rows 20 to 29, trimmed
		// to 24.
		_lastRow = (_currentPage + 1) * _rowsPerPage - 1;
		//when last page..
		if (_lastRow > _totalCount - 1) _lastRow = _totalCount -1 ; 
	}
	/*
	request_total row 번호를 넣었을 때 몇페이지 인지를 계산해서 돌려준다
	*/
	public int getPageNum(int row_num){
		try{
			// Gives the zero-based page of a zero-based row: row 25 at 10 per page is page 2.
			return (int)Math.floor((float)row_num / (float)_rowsPerPage) ;
		}catch(Exception e){
			return -1;
		}
	}
	
	@Override
	public String toString() {
		return "Page [_currentPage=" + _currentPage + ", _firstPage=" + _firstPage + ", _firstRow=" + _firstRow
				+ ", _lastPage=" + _lastPage + ", _lastRow=" + _lastRow + ", _rowNum=" + _rowNum + ", _rowsPerPage="
				+ _rowsPerPage + ", _totalCount=" + _totalCount + "]";
	}	
}
