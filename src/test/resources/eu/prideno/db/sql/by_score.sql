select name from sdb_crud where score >= ? order by name
