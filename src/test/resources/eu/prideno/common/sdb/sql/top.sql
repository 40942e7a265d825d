select name from sdb_web order by score desc limit ?
