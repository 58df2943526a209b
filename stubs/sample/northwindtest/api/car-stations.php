{"stations": [
  {"id": "classic", "name": "Northwind Classic", "stream_url": "https://stations.example/northwindtest/streams/classic.wav"},
  {"id": "jazz", "name": "Northwind Jazz", "stream_url": "https://stations.example/northwindtest/streams/jazz.wav"},
  {"id": "news", "name": "Northwind News", "stream_url": "https://stations.example/northwindtest/streams/news.wav"}
]}
