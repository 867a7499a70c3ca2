<?xml version="1.0" encoding="utf-8"?>
<wml><card title="Backup and Restore"><p>
<a href="ss://do/backup">Back up bookmarks, history and notes</a><br/>
<a href="http://sync.example/backup/restor.jsp">Restore them</a><br/>
<a href="http://sync.example/backup/news.jsp">Store the news page as ss://rms/news</a>
</p></card></wml>
